package se.pelrabex.mt.server;

import java.util.Collection;

/**
 * The store service for repository templates.
 */
public interface TemplateService {

    void createRepositoryFromTemplate(String name, Long parentId, long templateID, Collection<Long> languageIds, long defaultLanguageId);
}
