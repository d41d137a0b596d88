/*
 * Local EJB view for adding a language to a repository and copying data from one language to
 * another through a ClientCall; copyLanguageDataImpl is the only method that declares a checked
 * exception.
 */
package se.pelrabex.ejb.store;

import javax.ejb.Local;

import se.pelrabex.ejb.entities.LanguageEntity;

@Local
public interface MTLanguageLocal {

	public LanguageEntity createLanguage(long repositoryID,String name,String locale);

	public void copyLanguageData(LanguageEntity sourceLanguage,LanguageEntity targetLanguage,ClientCall clientCall);

	public void copyLanguageDataImpl(LanguageEntity sourceLanguage,LanguageEntity targetLanguage,ClientCall clientCall) throws Exception;

}
