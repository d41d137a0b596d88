/*
 * Creates a repository from a template by passing a described repository to the repository bean's
 * copy operation; setRepositoryBean must be called before use.
 */
package se.pelrabex.ejb.store;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.ejb.SessionContext;

import se.pelrabex.ejb.pojos.Language;
import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.pojos.User;
import se.pelrabex.mt.server.TemplateService;

public class DBTemplateService extends AbstractDBService implements TemplateService {

    private MTRepositoryLocal repositoryBean;

    public DBTemplateService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * Builds a Repository that carries the name, the template id and Language stubs holding only
     * ids. copyRepository then creates it, owned by the current user, with the given default
     * language and null as its fourth argument.
     */
    @Override
    public void createRepositoryFromTemplate(String name, Long parentId, long templateID,
            Collection<Long> languageIds, long defaultLanguageId) {

        Repository repo = new Repository();
        repo.setName(name);
        repo.setTemplateId(templateID);
        repo.setLanguages(languageIds.stream().map(langId -> {
            Language lang = new Language();
            lang.setId(langId);
            return lang;
        }).collect(Collectors.toList()));

        User owner = new User(getUser());

        repositoryBean.copyRepository(repo, owner, defaultLanguageId, null, clientCall);
    }

    public void setRepositoryBean(MTRepositoryLocal repositoryBean) {
        this.repositoryBean = repositoryBean;
    }

}
