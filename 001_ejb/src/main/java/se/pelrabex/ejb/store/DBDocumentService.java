/*
 * Implements the document service on top of JPA. It loads documents, document types and extension
 * documents into ValueMaps and saves them back. It also links documents to chart models and
 * symbols, replaces or removes them, groups duplicates by URL and runs a ranked title search in
 * memory. Reads share one pipeline: query rows, build one map per id in a HashMap, drop what the
 * caller may not read, enrich the rest in several collect passes, then let sortValueMaps restore
 * the caller's id order. Document and document-type writes check the caller's privileges and stamp
 * the repository's last-modified date. The class declares no instance fields of its own, so all
 * state comes from the inherited entity manager and session context.
 */
package se.pelrabex.ejb.store;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.Privileges;
import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.DocumentTypeEntity;
import se.pelrabex.ejb.entities.DocumentTypeLanguageEntity;
import se.pelrabex.ejb.entities.ExtensionDocumentEntity;
import se.pelrabex.ejb.entities.ExternalDocEntity;
import se.pelrabex.ejb.entities.ExternalDocLanguageEntity;
import se.pelrabex.ejb.entities.ExternalDocLinkEntity;
import se.pelrabex.ejb.entities.GroupEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.CollectionOperation;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.DocumentSource;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Relies on inherited helpers such as em, getPrivileges, isWritable, filterReadable,
 * filterWritable, getUser, isUserAdmin, createService and sortValueMaps; the only fields declared
 * here are the static SQL strings at the end.
 */
public class DBDocumentService extends AbstractDBService implements DocumentService {

    /**
     * Only hands the session context to the base class; nothing else is set up here.
     */
    public DBDocumentService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public Long getDocumentByPrefix(String prefix, long repositoryID) {
        List<Long> result = em.createNamedQuery("DocumentService.listDocumentsWithPrefix")
            .setParameter("prefix", prefix)
            .setParameter("repositoryID", repositoryID).getResultList();
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public List<Long> searchDocument(String searchString, Long languageID, Long repositoryID) {
        List<SearchTerm> terms = parseSearchString(searchString);
        // Split search terms into MUSTs, MAYs and phrases to match against
        List<SearchTerm> musts = new ArrayList<>();
        List<SearchTerm> mays = new ArrayList<>();
        List<SearchTerm> mayPhrases = new ArrayList<>();
        List<SearchTerm> mustPhrases = new ArrayList<>();
        // parseSearchString gives each term exactly one of the four kinds, so the final else only
        // ever receives MUST_PHRASE terms.
        for (SearchTerm term : terms) {
            if (term.getTermType() == SearchTerm.MAY) {
                mays.add(term);
            } else if (term.getTermType() == SearchTerm.MUST) {
                musts.add(term);
            } else if (term.getTermType() == SearchTerm.MAY_PHRASE) {
                mayPhrases.add(term);
            } else {
                mustPhrases.add(term);
            }
        }

        // To what the ANDs and MAYs must match
        Map<Long, String> idTitleMap = new HashMap<>();

        // Both branches merge all gathered titles into one id-to-title map, so a document matched
        // by several terms appears only once.
        if (musts.isEmpty() && mustPhrases.isEmpty()) {
            // We match against MAY terms and phrases
            for (SearchTerm term : mays) {
                // searchHelper adds each document whose title in the given language contains the
                // term, ignoring case; it writes into the shared map, so the matches of all MAY
                // terms accumulate into a union.
                searchHelper(languageID, term.getSearchString(), idTitleMap);
            }
            for (SearchTerm term : mayPhrases) {
                Map<Long, String> tmp = new HashMap<>();
                // A phrase is first fetched by plain substring match into a scratch map and then
                // narrowed with a case-insensitive word-boundary regex. For example, red fox keeps
                // The Red Fox but not red foxes. Pattern.quote makes any regex characters in the
                // phrase literal.
                searchHelper(languageID, term.getSearchString(), tmp);
                for (Map.Entry<Long, String> tmpEntry : tmp.entrySet()) {
                    String caseInsensitiveWordBoundry = "(?i).*\\b" + Pattern.quote(term.getSearchString()) + "\\b.*";
                    if (tmpEntry.getValue().matches(caseInsensitiveWordBoundry)) {
                        idTitleMap.put(tmpEntry.getKey(), tmpEntry.getValue());
                    }
                }
            }
        } else {
            // We match against MUST terms and phrases.
            for (SearchTerm term : musts) {
                // MUST terms are unioned here just like MAY terms; the requirement that every MUST
                // term matches is enforced by the filter below.
                searchHelper(languageID, term.getSearchString(), idTitleMap);
            }
            for (SearchTerm term : mustPhrases) {
                Map<Long, String> tmp = new HashMap<>();
                searchHelper(languageID, term.getSearchString(), tmp);
                for (Map.Entry<Long, String> tmpEntry : tmp.entrySet()) {
                    String caseInsensitiveWordBoundry = "(?i).*\\b" + Pattern.quote(term.getSearchString()) + "\\b.*";
                    if (tmpEntry.getValue().matches(caseInsensitiveWordBoundry)) {
                        idTitleMap.put(tmpEntry.getKey(), tmpEntry.getValue());
                    }
                }
            }
        }

        // Filter out docs that do not match all MUSTs
        Set<Long> doesNotMatchAllMusts = new HashSet<>();
        if (!musts.isEmpty()) {
            // Find docs that don't match non-phrase MUSTs
            for (SearchTerm term : musts) {
                for (Map.Entry<Long, String> entry : idTitleMap.entrySet()) {
                    String title = entry.getValue();
                    // Remove documents that do not match all the ANDs
                    if (!title.toLowerCase().contains(term.getSearchString().toLowerCase())) {
                        doesNotMatchAllMusts.add(entry.getKey());
                    }
                }
            }
        }
        if (!mustPhrases.isEmpty()) {
            // Find docs that don't match phrase MUSTs
            for (SearchTerm term : mustPhrases) {
                for (Map.Entry<Long, String> entry : idTitleMap.entrySet()) {
                    String title = entry.getValue();
                    // Phrase MUSTs use the same word-boundary regex as when gathering, so a
                    // surviving title contains each MUST phrase as whole words.
                    String caseInsensitiveWordBoundry = "(?i).*\\b" + Pattern.quote(term.getSearchString()) + "\\b.*";
                    if (!title.matches(caseInsensitiveWordBoundry)) {
                        doesNotMatchAllMusts.add(entry.getKey());
                    }
                }
            }
        }
        for (Long id : doesNotMatchAllMusts) {
            idTitleMap.remove(id);
        }
        // Ranking uses all parsed terms, including MAY terms that selected no candidates in the
        // MUST branch.
        return sortBestMatch(idTitleMap, terms);
    }

    /**
     * Scores each title against every term with score() at fuzziness 0.5, sums the scores per
     * title and returns the ids from highest to lowest total. Collections.sort is stable, so ties
     * keep the iteration order of the HashMap, which is unspecified.
     */
    private List<Long> sortBestMatch(Map<Long, String> idTitles, List<SearchTerm> terms) {
        List<IdTitle> sortedIdTitles = new ArrayList<>();
        for (Map.Entry<Long, String> idTitle : idTitles.entrySet()) {
            sortedIdTitles.add(new IdTitle(idTitle.getValue(), idTitle.getKey()));
        }
        // IdTitle declares no equals or hashCode, so this map is keyed by object identity; that
        // works because the very same instances are later sorted and looked up.
        final Map<IdTitle, Double> scoreMap = new HashMap<>();
        for (IdTitle idTitle : sortedIdTitles) {
            scoreMap.put(idTitle, 0.0);
        }

        for (SearchTerm term : terms) {
            for (Map.Entry<IdTitle, Double> scoreEntry : scoreMap.entrySet()) {
                // Phrase terms reach here without their quote marks, since emit strips them, so
                // they are scored like ordinary text.
                double score = score(scoreEntry.getKey().getTitle(), term.getSearchString(), 0.5);
                scoreEntry.setValue(scoreEntry.getValue() + score);
            }
        }
        Collections.sort(sortedIdTitles, new Comparator<IdTitle>() {
            @Override
            public int compare(IdTitle o1, IdTitle o2) {
                Double score1 = scoreMap.get(o1);
                Double score2 = scoreMap.get(o2);
                // If score2 isn't greater than score1 we get the opposite result
                return score2.compareTo(score1);
            }
        });

        List<Long> result = new ArrayList<>();
        for (IdTitle idTitle : sortedIdTitles) {
            result.add(idTitle.getId());
        }

        return result;
    }

    /**
     * Handles citations. Both this plus AND and OR in the same query
     * may act a bit strange.
     *
     * @param searchString the user query
     * @return a list with a parsed search query
     */
    /*package*/ List<SearchTerm> parseSearchString(String searchString) {
        final char and = "+".charAt(0);
        final char or = " ".charAt(0);
        final char citation = "\"".charAt(0);

        // If there are an uneven number of citation marks, remove the last one
        List<Integer> citationMarkIndices = new ArrayList<>();
        for (int i = 0; i < searchString.length(); i++) {
            char c = searchString.charAt(i);
            if (c == citation) {
                citationMarkIndices.add(i);
            }
        }
        // An unmatched quote is dropped so that the scan below never ends inside an open phrase;
        // for say "hi the quote at index 4 is removed and the input becomes say hi.
        if (citationMarkIndices.size() % 2 != 0) {
            int toRemove = citationMarkIndices.get(citationMarkIndices.size() - 1);
            searchString = searchString.substring(0, toRemove) + searchString.substring(toRemove + 1);
        }

        List<SearchTerm> result = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        // isAnd carries the plus flag to the term being built and isPhrase tells whether we are
        // between quotes. emittable becomes true only once a normal character has been added, so
        // repeated spaces, a lone plus or an empty pair of quotes never emit a term.
        boolean isAnd = false;
        boolean isPhrase = false;
        boolean emittable = false;
        int citationCounter = 0;
        for (int i = 0; i < searchString.length(); i++) {
            char c = searchString.charAt(i);
            if (c == and) {
                if (isPhrase) {
                    builder.append(c);
                } else {
                    if (emittable) {
                        emit(builder.toString(), isAnd, result);
                        builder = new StringBuilder();
                        emittable = false;
                    }
                    isAnd = true;
                }
            } else if (c == or) {
                if (isPhrase) {
                    builder.append(c);
                } else {
                    if (emittable) {
                        emit(builder.toString(), isAnd, result);
                        builder = new StringBuilder();
                        emittable = false;
                    }
                    isAnd = false;
                }
            } else if (c == citation) {
                // The quote itself is kept in the builder so that emit can recognise a phrase by
                // its surrounding quotes; odd counts open a phrase and even counts close it.
                citationCounter++;
                builder.append(c);
                if (citationCounter % 2 == 1) {
                    // opening
                    isPhrase = true;
                } else {
                    // closing
                    if (emittable) {
                        // A closing quote emits at once, so text directly after a phrase, as in "a
                        // b"c, starts a new term.
                        emit(builder.toString(), isAnd, result);
                        builder = new StringBuilder();
                        emittable = false;
                    }
                    isPhrase = false;
                }
            } else {
                builder.append(c);
                emittable = true;
            }
        }
        // Nothing that consumed this
        if (emittable) {
            // The last term has no trailing delimiter, so it is emitted here; a phrase is always
            // closed by now because an unmatched quote was removed earlier.
            emit(builder.toString(), isAnd, result);
        }
        return result;
    }

    /**
     * A term counts as a phrase only if it starts and ends with a quote and has at least one
     * character between them. All quotes are stripped before the SearchTerm is built, and the and
     * flag picks the MUST or the MAY kind.
     */
    private void emit(String term, boolean and, List<SearchTerm> result) {
        boolean isPhrase = term.matches("\".+\"");
        term = term.replaceAll("\"", "");
        SearchTerm newTerm;
        if (and) {
            if (isPhrase) {
                newTerm = new SearchTerm(term, SearchTerm.MUST_PHRASE);
            } else {
                newTerm = new SearchTerm(term, SearchTerm.MUST);
            }
        } else {
            if (isPhrase) {
                newTerm = new SearchTerm(term, SearchTerm.MAY_PHRASE);
            } else {
                newTerm = new SearchTerm(term, SearchTerm.MAY);
            }
        }
        result.add(newTerm);
    }

    /**
     * Lower-cases the term, wraps it in % wildcards and runs the case-insensitive containing-name
     * query for a single language. Each (id, title) row goes into the caller's map, replacing any
     * title already stored for that id.
     */
    private void searchHelper(Long languageID, String searchString, Map<Long, String> idTitle) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.documentsContainingName")
            .setParameter("languages", Arrays.asList(languageID))
            .setParameter("criteria", "%" + searchString.toLowerCase() + "%").getResultList());
        while (rs.nextRow()) {
            idTitle.put(rs.nextLong(), rs.nextString());
        }
    }

    /**
     * This calculates a number between 0 and 1 for how closely the two strings match.
     *
     * @param string Text to score the algorithm against
     * @param scoreAgainst Thing that you're searching for
     * @param fuzziness Fuzziness factor between 0 and 1. 0 requires perfection. 1
     * would match anything.
     * @return numeric score between 0 and 1.
     */
    private static double score(String string, String scoreAgainst, double fuzziness) {
        assert string != null && scoreAgainst != null;

        // Identical strings score 1 before any other rule. An empty query against a different
        // string scores 0, which also keeps abbreviationLength from being zero in the division
        // below.
        if (string.equals(scoreAgainst)) {
            return 1;
        }
        if (scoreAgainst.equals("")) {
            return 0;
        }

        double stringLength = (double) string.length();
        double abbreviationLength = (double) scoreAgainst.length();
        double totalCharacterScore = 0.0;
        double abbreviationScore = 0;
        double fuzzies = 1.0;
        double finalScore = 0.0;

        boolean startOfWordBonus = false;
        for (int i = 0; i < scoreAgainst.length(); i++) {
            String c = Character.toString(scoreAgainst.charAt(i));
            // Both cases of the character are searched. If only one is found, min is -1, so max
            // picks the found index; if both are found, the earlier index wins.
            int indexCLowercase = string.indexOf(c.toLowerCase());
            int indexCUpperCase = string.indexOf(c.toUpperCase());
            int minIndex = Math.min(indexCLowercase, indexCUpperCase);
            int indexInString;
            if (minIndex > -1) {
                indexInString = minIndex;
            } else {
                indexInString = Math.max(indexCLowercase, indexCUpperCase);
            }
            // A missing character ends scoring with 0 when fuzziness is 0. Otherwise each miss
            // adds 1 - fuzziness to the divisor, so at 0.5 one miss divides the score by 1.5 and
            // two misses divide it by 2.
            if (indexInString == -1) {
                if (fuzziness > 0) {
                    fuzzies += 1 - fuzziness;
                } else {
                    return 0.0;
                }
            } else {
                double characterScore = 0.1;
                if (Character.toString(string.charAt(indexInString)).equals(c)) {
                    characterScore += 0.1;
                }

                if (indexInString == 0) {
                    characterScore += 0.6;
                    // startOfWordBonus is set only when the first query character matches the very
                    // first character of the untouched string.
                    if (i == 0) {
                        startOfWordBonus = true;
                    }
                } else if (Character.toString(string.charAt(indexInString - 1)).equals(" ")) {
                    characterScore += 0.8;
                }
                // Cutting the string after each hit means later query characters must appear after
                // earlier ones to count.
                string = string.substring(indexInString + 1);
                totalCharacterScore += characterScore;
            }
        }
        abbreviationScore = totalCharacterScore / abbreviationLength;
        // The average character score is averaged with itself scaled by query length over string
        // length, so short strings that the query covers closely rank higher.
        finalScore = (abbreviationScore * (abbreviationLength / stringLength) + abbreviationScore) / 2;
        finalScore = finalScore / fuzzies;
        // The 0.15 bonus is only added to scores up to 0.85, so the bonus itself never lifts a
        // score above 1.0.
        if (startOfWordBonus && (finalScore <= 0.85)) {
            finalScore += 0.15;
        }

        return finalScore;
    }

    @Override
    public ValueMap getDocumentByUUID(long repositoryID, String uuid) {
        List<Long> ids = em.createNamedQuery("DocumentService.documentByUuid")
            .setParameter("repositoryID", repositoryID)
            .setParameter("uuid", uuid).getResultList();
        if (ids.isEmpty()) return null;
        if (ids.size() > 1) throw new RuntimeException("Found more than one document with this UUID.");
        List<ValueMap> vmList = getDocuments(ids);
        return vmList.isEmpty() ? null : vmList.get(0);
    }

    /**
     * Returns all document IDs of a repository.
     *
     * @param repositoryID The repository id
     * @param languageID The language id if any. If null then it will not be sorted.
     * @return A collection of Long containing the document ids
     */
    @Override
    public List<Long> getDocumentIDs(long repositoryID, Long languageID) {
        List<Long> result = null;
        if (languageID == null) {
            result = em.createNamedQuery("DocumentService.listDocumentIds")
                .setParameter("repoID", repositoryID)
                .getResultList();
        } else {
            result = em.createNamedQuery("DocumentService.listSortedDocumentIds")
                .setParameter("repoID", repositoryID)
                .setParameter("langID", languageID)
                .getResultList();
        }
        // The return value of filterReadable is not used and result is returned as is, so the
        // visibility filter acts on this list itself. The remaining ids keep the order of
        // whichever query ran.
        filterReadable(ExternalDocEntity.class, repositoryID, result);
        return result;
    }

    /**
     * Returns the document headers for the specified IDs.
     * @param idList The list of document ids that are to be
     * fetched.
     * @return A list containing all headers
     */
    @Override
    public List<ValueMap> getDocumentHeaders(List<Long> idList) {
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.listDocumentHeaders")
                .setParameter("idList", idList).getResultList());
            // Rows are keyed by id so that the enrichment passes can find each map; a HashMap
            // loses the request order, which sortValueMaps restores at the end, and duplicate ids
            // in idList collapse into one map.
            Map<Long, ValueMap> vmMap = new HashMap<>();
            while (rs.nextRow()) {
                ValueMap map = createDocumentHeader(rs);
                vmMap.put(map.getLong("id"), map);
            }
            // Unreadable documents are dropped before titles and type titles are gathered, so
            // those queries only cover what the caller will receive; each remaining map gets an
            // _editable flag.
            filterReadableAndSetEditable(vmMap);
            // Passing false fetches titles without XML, except that documents whose source is not
            // MANAGED still get their content through a second query.
            collectDocumentTitles(vmMap, false);
            collectTypeTitlesForDocuments(vmMap);
            valueMaps.addAll(vmMap.values());
            sortValueMaps(valueMaps, "id", idList);
        }
        return valueMaps;
    }

    @Override
    public List<ValueMap> getDocumentsWithContent(long repository, long language, String content, int maxResult) {
        final List<Long> documentIDs;

        // SQL Server gets its own named query with positional parameters. Both variants cap the
        // ids at maxResult before any permission filtering, so fewer than maxResult headers may
        // come back.
        if (getDatabase() == AbstractDBService.DB_PROVIDER.SQL_SERVER) {
            documentIDs = em.createNamedQuery("DocumentService.listDocumentIDsByContentSQLServer")
                .setParameter(1, repository)
                .setParameter(2, language)
                .setParameter(3, content)
                .setMaxResults(maxResult)
                .getResultList();
        } else {
            documentIDs = em.createNamedQuery("DocumentService.listDocumentIDsByContent")
                .setParameter("repo", repository)
                .setParameter("lang", language)
                .setParameter("content", content)
                .setMaxResults(maxResult)
                .getResultList();
        }

        // Returns the shared immutable empty list, so callers must not add to this result.
        if (documentIDs.isEmpty()) return Collections.EMPTY_LIST;
        return getDocumentHeaders(documentIDs);
    }

    /**
     * Returns a list containing the document value maps for the specified IDs.
     *
     * @param idList A List containing the ids of the documents that are to be
     * fetched.
     * @return A list containing the ValueMaps of all requested documents
     */
    @Override
    public List<ValueMap> getDocuments(List<Long> idList) {
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.listDocuments")
                .setParameter("idList", idList).getResultList());
            // Keep track of what entities directly reference which other
            // objects. Fetch 'fat bubbles' for all of them later.
            Map<Long, ValueMap> vmMap = new HashMap<>();
            while (rs.nextRow()) {
                ValueMap map = createDocument(rs);
                vmMap.put(map.getLong("id"), map);
            }
            // Permission filtering runs before the collect passes, and the passes are skipped
            // entirely when nothing readable is left.
            filterReadableAndSetEditable(vmMap);
            if (!vmMap.isEmpty()) {
                // Unlike headers, full documents carry XML for every language and their type
                // headers under documentTypes. They also get user, group and responsible-symbol
                // value maps in place of raw ids, plugin properties and the hasPluginData flag.
                collectDocumentTitles(vmMap, true);
                collectTypesForDocuments(vmMap);
                collectReferencedEntities(vmMap);
                collectProperties(vmMap);
                collectPluginDataInfo(vmMap);
            }
            valueMaps.addAll(vmMap.values());
            sortValueMaps(valueMaps, "id", idList);
        }
        return valueMaps;
    }

    /**
     * Searches all documents and fetches those that match a specific title. Can be case and/or full-word
     * sensitive.
     * <p/>
     * Will search for any title matching the parameter, to include all matching documents you have to send in all locales.
     *
     * @param searchString The full (exact match) or part of (non-exact match) the title that is searched for
     * @param searchedLanguageIDs The languages to search. If empty nothing is found.
     * @param exactMatch true = match exact title, false = match title containing the specified String
     * @param caseSensitive if true then the search will be case sensitive, if false it will not
     * @return A list of Long with the found document ids
     */
    @Override
    public List<Long> getDocumentsByName(String searchString, Collection<Long> searchedLanguageIDs,
            boolean exactMatch, boolean caseSensitive) {
        // An empty language collection returns at once, so no query is run.
        if (searchedLanguageIDs.isEmpty()) return new ArrayList<>();
        Query query;
        if (exactMatch) {
            // For the case-insensitive variants the input is lower-cased before binding; the
            // containing variants wrap it in % wildcards so it can match anywhere in the title.
            query = em.createNamedQuery(caseSensitive ? "DocumentService.documentsByNameAndCase" : "DocumentService.documentsByName");
            query.setParameter("title", caseSensitive ? searchString : searchString.toLowerCase());
        } else {
            query = em.createNamedQuery(caseSensitive ? "DocumentService.documentsContainingNameAndCase" : "DocumentService.documentsContainingName");
            query.setParameter("criteria", "%" + (caseSensitive ? searchString : searchString.toLowerCase()) + "%");
        }
        query.setParameter("languages", searchedLanguageIDs);
        JPQLResultSet rs = new JPQLResultSet(query.getResultList());
        List<Long> result = new ArrayList<>();
        while (rs.nextRow()) {
            result.add(rs.nextLong());
        }
        return result;
    }

    @Override
    public List<ValueMap> getDocumentsByUUID(long repositoryID, List<String> uuidList) {
        // Runs the same pipeline as getDocuments but selects by UUID within one repository. It
        // gathers type titles rather than type headers, sets no hasPluginData, and returns the
        // maps in the order of uuidList.
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!uuidList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.listDocumentsByUuid")
                .setParameter("repositoryID", repositoryID)
                .setParameter("uuidList", uuidList).getResultList());
            // Keep track of what entities directly reference which other
            // objects. Fetch 'fat bubbles' for all of them later.
            Map<Long, ValueMap> vmMap = new HashMap<>();
            while (rs.nextRow()) {
                ValueMap map = createDocument(rs);
                vmMap.put(map.getLong("id"), map);
            }
            filterReadableAndSetEditable(vmMap);
            if (!vmMap.isEmpty()) {
                collectDocumentTitles(vmMap, true);
                collectTypeTitlesForDocuments(vmMap);
                collectReferencedEntities(vmMap);
                collectProperties(vmMap);
            }
            valueMaps.addAll(vmMap.values());
            sortValueMaps(valueMaps, "uuid", uuidList);
        }
        return valueMaps;
    }

    /**
     * Returns a list containing the extension document value maps for the specified IDs.
     *
     * @param idList A List containing the ids of the documents that are to be
     * fetched.
     * @return A list containing the ValueMaps of all requested documents
     */
    @Override
    public List<ValueMap> getExtensionDocuments(List<Long> idList) {
        // Extension documents are mapped straight from the query without any read or write
        // filtering and then sorted back into idList order.
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.listExtensionDocuments")
                .setParameter("idList", idList).getResultList());
            Map<Long, ValueMap> vmMap = new HashMap<>();
            while (rs.nextRow()) {
                ValueMap map = createExtensionDocument(rs);
                vmMap.put(map.getLong("id"), map);
            }
            valueMaps.addAll(vmMap.values());
            sortValueMaps(valueMaps, "id", idList);
        }
        return valueMaps;
    }

    @Override
    public void removeDocuments(long repositoryID, List<Long> idList) {
        // Only the ones we can delete
        filterWritable(ExternalDocEntity.class, repositoryID, idList);
        // The emptiness check after filterWritable shows that the caller's idList itself is
        // narrowed, so afterwards it holds only the ids being deleted. The repository is stamped
        // as modified only when at least one id remains.
        if (!idList.isEmpty()) {
            RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
            rep.setLastModifiedDate(new Date());
            em.createNamedQuery("DocumentService.removeDocuments")
                .setParameter("idList", idList).executeUpdate();
        }
    }

    @Override
    public void removeExtensionDocuments(List<Long> idList) {
        // Ids with no matching entity are skipped. Each removed entry stamps its own repository as
        // modified, and no permission check is made here.
        if (!idList.isEmpty()) {
            for (Long id : idList) {
                ExtensionDocumentEntity e = em.find(ExtensionDocumentEntity.class, id);
                if (e != null) {
                    em.remove(e);
                    e.getRepository().setLastModifiedDate(new Date());
                }
            }
        }
    }

    @Override
    public ValueMap getDocumentTypeByUUID(long repositoryID, String uuid) {
        List<Long> ids = em.createNamedQuery("DocumentService.documentTypeByUuid")
            .setParameter("repositoryID", repositoryID)
            .setParameter("uuid", uuid).getResultList();
        if (ids.isEmpty()) return null;
        if (ids.size() > 1) throw new RuntimeException("Found more than one document type with this UUID.");
        List<ValueMap> vmList = getDocumentTypes(ids);
        return vmList.isEmpty() ? null : vmList.get(0);
    }

    @Override
    public List<Long> getDocumentTypeIDs(long repositoryID, Long languageID) {
        List<Long> result = null;
        if (languageID == null) {
            result = em.createNamedQuery("DocumentService.listDocumentTypeIds")
                .setParameter("repoID", repositoryID)
                .getResultList();
        } else {
            result = em.createNamedQuery("DocumentService.listSortedDocumentTypeIds")
                .setParameter("repoID", repositoryID)
                .setParameter("langID", languageID)
                .getResultList();
        }
        return result;
    }

    @Override
    public List<ValueMap> getDocumentTypeHeaders(List<Long> idList) {
        if (idList.isEmpty()) {
            return new ArrayList();
        }
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.listTypeHeaders")
            .setParameter("idList", idList)
            .getResultList());
        List<ValueMap> result = createTypeHeaders(rs);
        sortValueMaps(result, "id", idList);
        return result;
    }

    @Override
    public List<ValueMap> getDocumentTypes(List<Long> idList) {
        List<ValueMap> result = getDocumentTypeHeaders(idList);
        for (ValueMap vm : result) {
            vm.setType(ValueMap.Type.FULL);
        }
        return result;
    }

    @Override
    public long saveExtensionDocument(ValueMap vm) throws IllegalArgumentException {
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!ExtensionDocumentEntity.class.getSimpleName().equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not an extension document value map, type is: \""
                + vm.getEntityTypeName() + "\"");
        }
        long id = vm.getLong("id");
        ExtensionDocumentEntity ede = em.find(ExtensionDocumentEntity.class, id);
        if (ede == null) {
            ede = new ExtensionDocumentEntity();
            em.persist(ede);
        }
        ede.setCreated(vm.getDate("created"));
        ede.setHref(vm.getString("href"));
        ede.setIcon(vm.getByteArray("icon"));
        ede.setIsLeaf(vm.getBoolean("isLeaf"));
        ede.setIsNew(vm.getBoolean("isNew"));
        ede.setName(vm.getString("name"));
        // position is only overwritten when the key is present, so an update without it keeps the
        // stored position.
        if (vm.containsKey("position")) {
            ede.setPosition(vm.getInteger("position"));
        }
        ede.setProvider(vm.getString("provider"));
        RepositoryEntity repo = em.find(RepositoryEntity.class, vm.getLong("repositoryID"));
        ede.setRepository(repo);
        if (vm.containsKey("modelID")) {
            ChartModelEntity model = em.find(ChartModelEntity.class, vm.getLong("modelID"));
            ede.setModel(model);
        } else if (vm.containsKey("symbolID")) {
            SymbolEntity symbol = em.find(SymbolEntity.class, vm.getLong("symbolID"));
            ede.setSymbol(symbol);
        }
        repo.setLastModifiedDate(new Date());
        ede.setUuid(vm.getString("uuid"));
        return ede.getId();
    }

    @Override
    public long saveDocument(ValueMap vm) {
        return saveDocumentImpl(vm, getPrivileges(vm.getLong("repositoryID")), isUserAdmin());
    }

    /**
     * Writes a FULL document value map. A new document (id 0) needs only non-null privileges,
     * while an existing one must also pass isWritable. After the language rows come the scalar
     * fields, then owner, group and permissions under the ownership rules below. Type links and
     * plugin properties go through native SQL, and the repository's modification date is set last.
     * Returns the document id, which is newly assigned for a new document.
     */
    public long saveDocumentImpl(ValueMap vm, Privileges privileges, boolean userAdmin) {
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!ExternalDocEntity.class.getSimpleName().equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a document value map, type is: \""
                + vm.getEntityTypeName() + "\"");
        }
        if (privileges == null) {
            throw new AccessDeniedException("User cannot create documents in this repository");
        }
        long documentID = vm.getLong("id");
        long repositoryID = vm.getLong("repositoryID");
        if (documentID != 0) {
            if (!isWritable(ExternalDocEntity.class, repositoryID, documentID)) {
                throw new AccessDeniedException("User cannot write to this document");
            }
        }
        // Needs to be fetched if it's already there - otherwise the DB will
        // enforce its FK constraint.
        SymbolEntity responsible = null;
        ValueMap responsibleMap = vm.getValueMap("responsible");
        if (responsibleMap != null) {
            responsible = em.find(SymbolEntity.class, responsibleMap.getLong("id"));
        }

        // updatedLastModified lets the caller supply the modification time; without it the time of
        // the save is used.
        Date lastModified = vm.getDate("updatedLastModified");
        if (lastModified == null) {
            lastModified = new Date();
        }
        // overrideCreated takes precedence. Otherwise a new document gets the current time and an
        // existing one keeps the created date carried in the map.
        Date created = vm.getDate("overrideCreated");
        if (created == null) {
            created = documentID == 0 ? new Date() : vm.getDate("created");
        }
        RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
        ExternalDocEntity doc;
        boolean newDocument = false;
        if (documentID == 0) {
            newDocument = true;
            // New doc
            doc = new ExternalDocEntity();
            doc.setRepositoryEntity(rep);
            doc.setUuid(vm.getString("uuid"));
            // Each languageMap entry becomes one language row with title, XML content and
            // translated flag, so a new document needs this map present.
            Map<Long, Map<String, Object>> langMap = vm.getMap("languageMap");
            for (Map.Entry<Long, Map<String, Object>> entry : langMap.entrySet()) {
                LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
                Map<String, Object> langMapEntry = entry.getValue();
                ExternalDocLanguageEntity l = new ExternalDocLanguageEntity(
                    (String) langMapEntry.get("languageMapTitle"), doc, lang);
                l.setXmlData((String) langMapEntry.get("languageMapContent"));
                l.setTranslated((Boolean) langMapEntry.get("languageMapTranslated"));
                doc.getLanguages().add(l);
            }
            em.persist(doc);
            // documentID is taken from the entity once it is persisted, and every native statement
            // below binds it.
            documentID = doc.getId();

            // No id -> Must be a create entity permission holder
        } else {
            // For an existing document each language is updated by a bulk named query. Only
            // languages listed in the map change, and an UPDATE creates no row for a language the
            // document does not have yet.
            doc = em.find(ExternalDocEntity.class, documentID);
            Map<Long, Map<String, Object>> langMap = vm.getMap("languageMap");
            for (Map.Entry<Long, Map<String, Object>> entry : langMap.entrySet()) {
                long langID = entry.getKey();
                Map<String, Object> langMapEntry = entry.getValue();
                String title = (String) langMapEntry.get("languageMapTitle");
                String content = (String) langMapEntry.get("languageMapContent");
                boolean translated = (Boolean) langMapEntry.get("languageMapTranslated");
                em.createNamedQuery("DocumentService.saveDocumentLanguage")
                    .setParameter("title", title)
                    .setParameter("content", content)
                    .setParameter("languageID", langID)
                    .setParameter("documentID", documentID)
                    .setParameter("translated", translated).executeUpdate();
            }
        }
        doc.setLastModified(lastModified);
        doc.setCreated(created);
        doc.setResponsible(responsible);
        doc.setHistoryEdited(true);
        if (vm.containsKey("copyOnPublish")) doc.setCopyOnPublish(vm.getBoolean("copyOnPublish"));
        if (vm.containsKey("documentSource")) doc.setDocumentSource(vm.getEnum(DocumentSource.class, "documentSource"));

        // We have to transfer the current owner here because a non-admin user might still not change the permissions
        UserEntity currentOwner = doc.getOwner();

        // If there is no current owner we allow setting the owner
        // If the current user is an admin anybody can set the owner
        if (vm.containsKey("owner")
                && (currentOwner == null || userAdmin)) {
            // Changing the owner needs either no stored owner or an admin caller; the current
            // owner alone cannot hand the document to someone else. currentOwner is read before
            // this step, so the check uses the stored owner, not the requested one.
            doc.setOwner(em.find(UserEntity.class, vm.getValueMap("owner").getString("userId")));
        }

        // This is a bit tricky. The point is that we expect group and permissions to be set on document creation.
        // Therefore we support user admins setting this, and the current owner (if there is one). To create a new
        // document an ordinary user must have the "create new document" privilege which means that user is allowed
        // to set the owner to him self - thus the create document feature will work despite this.
        if (vm.containsKey("group")
                && (currentOwner == null || userAdmin || getUser().equals(currentOwner))) {
            // Group and permissions are also open to the current owner. A group key mapped to null
            // clears the group.
            ValueMap group = vm.getValueMap("group");
            doc.setGroup(group == null ? null : em.find(GroupEntity.class, group.getLong("id")));
        }
        if (vm.containsKey("permissions")
                && (currentOwner == null || userAdmin || getUser().equals(currentOwner))) {
            doc.setPermissions(vm.getInteger("permissions"));
        }

        // lastModifiedBy and createdBy are looked up by user id and replaced whenever their keys
        // are present, with no ownership check.
        if (vm.containsKey("lastModifiedBy")) {
            doc.setLastModifiedBy(em.find(UserEntity.class, vm.getValueMap("lastModifiedBy").getString("userId")));
        }
        if (vm.containsKey("createdBy")) {
            doc.setCreatedBy(em.find(UserEntity.class, vm.getValueMap("createdBy").getString("userId")));
        }
        if (vm.containsKey("showInPanel")) {
            doc.setShowInPanel(vm.getBoolean("showInPanel"));
        }
        if (vm.containsKey("icon")) {
            doc.setIcon(vm.getString("icon"));
        }
        if (vm.containsKey("prefix")) {
            doc.setPrefix(vm.getString("prefix"));
        }
        if (vm.containsKey("prefixLocked")) {
            doc.setPrefixLocked(vm.getBoolean("prefixLocked"));
        }
        // Type links are changed with native SQL. The flush first writes pending entity changes,
        // such as the row of a new document, so that these statements see them. Removals run
        // before additions, so an id in both lists ends up linked.
        List<Long> removedTypes = vm.getList("removedTypes");
        if (removedTypes != null && !removedTypes.isEmpty()) {
            em.flush();
            new NativeQuery.Longs(em, SQL_REMOVE_TYPES_FROM_DOCUMENT)
                .setParam(1, documentID)
                .setListParam(2, removedTypes)
                .executeUpdate();
        }
        List<Long> addedTypes = vm.getList("addedTypes");
        if (addedTypes != null && !addedTypes.isEmpty()) {
            em.flush();
            new NativeQuery.Longs(em, SQL_ADD_TYPES_TO_DOCUMENT)
                .setParam(1, documentID)
                .setListParam(2, addedTypes)
                .executeUpdate();
        }
        // A missing properties map is treated as empty, which for an existing document makes the
        // loop below delete every stored property.
        Map<String, Map> properties = vm.getMap("properties");
        if (properties == null) {
            properties = new HashMap<>();
        }
        // Properties are compared as plugin#name keys: existing holds what is stored and current
        // holds what the map supplies. Example: stored p#a and p#b with the map {p: {a: x, c: y}}
        // updates a, inserts c and deletes b.
        Set<String> existing = new HashSet<>();
        Set<String> current = new HashSet<>();
        // A new document has nothing stored yet, so every supplied property is inserted.
        if (!newDocument) {
            em.flush();
            JPQLResultSet rs = new NativeQuery.Longs(em, SQL_DOCUMENT_PROPERTIES)
                .setListParam(1, Arrays.asList(documentID)).getResultSet();
            while (rs.nextRow()) {
                // The document id column is read only to advance to the plugin and name columns.
                rs.nextLong(); // document
                String plugin = rs.nextString();
                String name = rs.nextString();
                existing.add(plugin + "#" + name);
            }
        }
        for (Map.Entry<String, Map> entry : properties.entrySet()) {
            String pluginUUID = entry.getKey();
            Map<String, String> pluginProps = entry.getValue();
            for (Map.Entry<String, String> pluginEntry : pluginProps.entrySet()) {
                String name = pluginEntry.getKey();
                String value = pluginEntry.getValue();
                String key = pluginUUID + "#" + name;
                current.add(key);
                if (existing.contains(key)) {
                    // Update
                    em.flush();
                    Query query = em.createNativeQuery(SQL_UPDATE_DOCUMENT_PROPERTY);
                    query.setParameter(1, value);
                    query.setParameter(2, documentID);
                    query.setParameter(3, pluginUUID);
                    query.setParameter(4, name);
                    query.executeUpdate();
                } else {
                    // Insert
                    em.flush();
                    Query query = em.createNativeQuery(SQL_ADD_DOCUMENT_PROPERTY);
                    query.setParameter(1, documentID);
                    query.setParameter(2, pluginUUID);
                    query.setParameter(3, name);
                    query.setParameter(4, value);
                    query.executeUpdate();
                }
            }
        }
        // Keys that are stored but absent from the map are deleted, after splitting each one back
        // into plugin UUID and property name.
        if (!existing.isEmpty()) {
            em.flush();
            for (String key : existing) {
                if (!current.contains(key)) {
                    // Delete
                    String[] parts = key.split("#");
                    Query query = em.createNativeQuery(SQL_REMOVE_DOCUMENT_PROPERTY);
                    query.setParameter(1, documentID);
                    query.setParameter(2, parts[0]);
                    query.setParameter(3, parts[1]);
                    query.executeUpdate();
                }
            }
        }
        rep.setLastModifiedDate(new Date());
        return documentID;
    }

    @Override
    public void saveConnectedDocuments(List<CollectionOperation> ops, long repositoryId, Long modelId, Long symbolId) {
        ChartModelEntity model = (modelId == null) ? null : em.find(ChartModelEntity.class, modelId);
        SymbolEntity symbol = (symbolId == null) ? null : em.find(SymbolEntity.class, symbolId);
        // At least one of the two entities must exist; otherwise IllegalArgumentException is
        // thrown before anything changes.
        if (model == null && symbol == null) {
            throw new IllegalArgumentException("Could not find model with id " + modelId
                + " or symbol with id " + symbolId);
        }

        // If the provider is not set for a modification we expect it to be used
        // internally i.e. mt.documents
        ops = ops.stream().map(op -> {
            if (op.getProvider() == null) {
                // A new operation is built instead of altering the caller's; the numeric id
                // becomes the string doc id, so 42 becomes "42" under the mt.documents provider.
                op = new CollectionOperation(op.getOperation(), "mt.documents", op.getID() + "");
            }
            return op;
        }).collect(Collectors.toList());

        // Collect all existing doc links for the model or symbol
        List<ExternalDocLinkEntity> connections = modelId == null
            ? getDocumentLinksForSymbol(repositoryId, symbolId)
            : getDocumentLinksForModel(repositoryId, modelId);

        // To pick up which links should be removed
        Map<Entry<String, String>, ExternalDocLinkEntity> map = connections.stream()
            .collect(Collectors.toMap(
                l -> new AbstractMap.SimpleEntry<>(l.getSourceId(), l.getDocId()),
                l -> l
            ));
        // Links are looked up by their (source id, doc id) pair, and AbstractMap.SimpleEntry
        // compares by key and value, so entries built from each operation find the stored link.
        // Collectors.toMap above throws IllegalStateException if two stored links share the same
        // pair.
        Set<ExternalDocLinkEntity> toRemove = new HashSet<>();

        // Handle removals
        ops.stream().filter(op -> op.getOperation() == -1)
            .forEach(op -> {
                // A removal for a link that is not stored is ignored.
                ExternalDocLinkEntity link = map.get(new AbstractMap.SimpleEntry<>(op.getProvider(), op.getStringId()));
                if (link != null) {
                    connections.remove(link);
                    toRemove.add(link);
                }
            });

        // Reposition them correctly
        final int[] nextPos = {0};
        // The one-element array lets the lambdas advance a shared counter. Surviving links keep
        // their relative order and are numbered from 0, and added links continue the count.
        connections.forEach(l -> l.setPosition(nextPos[0]++));

        // Handle adds
        ops.stream().filter(op -> op.getOperation() == 1)
            .forEach(op -> {
                ExternalDocLinkEntity link = map.get(new AbstractMap.SimpleEntry<>(op.getProvider(), op.getStringId()));
                if (link == null) {
                    if (model != null) {
                        link = new ExternalDocLinkEntity(model, op.getProvider(), op.getStringId());
                    } else {
                        link = new ExternalDocLinkEntity(symbol, op.getProvider(), op.getStringId());
                    }
                    em.persist(link);
                } else {
                    // Re-adding a stored link keeps that entity and, if it was marked for removal
                    // above, saves it from deletion.
                    toRemove.remove(link);
                }
                link.setPosition(nextPos[0]++);
            });

        // Finally remove them
        toRemove.forEach(em::remove);
    }

    @Override
    public List<Long> getModelsUsingDocument(long snapshotID, long documentID) {
        return em.createNamedQuery("DocumentService.modelsUsingDocument")
            .setParameter("snapshotID", snapshotID)
            .setParameter("documentID", documentID)
            .getResultList();
    }

    @Override
    public List<Long> getSymbolsUsingDocument(long snapshotID, long documentID) {
        return em.createNamedQuery("DocumentService.symbolsUsingDocument")
            .setParameter("snapshotID", snapshotID)
            .setParameter("documentID", documentID)
            .getResultList();
    }

    @Override
    public List<ValueMap> getTypeHeadersForDocument(long documentID) {
        List<Long> idList = em.createNamedQuery("DocumentService.typesForDocument")
            .setParameter("documentID", documentID).getResultList();
        return getDocumentTypeHeaders(idList);
    }

    @Override
    public List<ValueMap> getTypesForDocument(long documentID) {
        List<Long> idList = em.createNamedQuery("DocumentService.typesForDocument")
            .setParameter("documentID", documentID).getResultList();
        return getDocumentTypes(idList);
    }

    @Override
    public long saveDocumentType(ValueMap vm) {
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!DocumentTypeEntity.class.getSimpleName().equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a document type value map, type is: \""
                + vm.getEntityTypeName() + "\"");
        }
        long repositoryID = vm.getLong("repositoryID");
        if (getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot save document types in this repository");
        }
        RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
        long typeID = vm.getLong("id");
        if (typeID == 0) {
            DocumentTypeEntity type = new DocumentTypeEntity();
            type.setRepositoryEntity(em.find(RepositoryEntity.class, repositoryID));
            type.setUuid(vm.getString("uuid"));
            Date lastModified = vm.getDate("updatedLastModified");
            if (lastModified == null) {
                lastModified = new Date();
            }
            type.setLastModified(lastModified);
            type.setHistoryEdited(true);
            Map<Long, Map<String, Object>> langMaps = vm.getMap("languageMap");
            for (Map.Entry<Long, Map<String, Object>> entry : langMaps.entrySet()) {
                LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
                Map<String, Object> langMap = entry.getValue();
                DocumentTypeLanguageEntity l = new DocumentTypeLanguageEntity(
                    (String) langMap.get("languageMapTitle"), type, lang);
                l.setTranslated((Boolean) langMap.get("languageMapTranslated"));
                type.getLanguages().add(l);
            }
            em.persist(type);
            typeID = type.getId();
        } else {
            // Updating a document type
            DocumentTypeEntity type = em.find(DocumentTypeEntity.class, typeID);
            // An existing type is accepted only if its repository entity is the very instance
            // loaded above for the map's repositoryID; otherwise access is denied.
            if (type.getRepositoryEntity() != rep) {
                throw new AccessDeniedException("User cannot save document types in this repository");
            }
            Date lastModified = vm.getDate("updatedLastModified");
            if (lastModified == null) {
                lastModified = new Date();
            }
            type.setLastModified(lastModified);
            type.setHistoryEdited(true);
            Map<Long, Map<String, Object>> langMaps = vm.getMap("languageMap");
            for (Map.Entry<Long, Map<String, Object>> entry : langMaps.entrySet()) {
                long langID = entry.getKey();
                Map<String, Object> langMap = entry.getValue();
                String title = (String) langMap.get("languageMapTitle");
                em.createNamedQuery("DocumentService.saveDocumentTypeLanguage")
                    .setParameter("title", title)
                    .setParameter("languageID", langID)
                    .setParameter("documentTypeID", typeID)
                    .setParameter("translated", langMap.get("languageMapTranslated")).executeUpdate();
            }
        }
        rep.setLastModifiedDate(new Date());
        return typeID;
    }

    @Override
    public void removeDocumentTypes(long repositoryID, List<Long> idList) {
        if (getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot remove document types in this repository");
        }
        if (!idList.isEmpty()) {
            RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
            rep.setLastModifiedDate(new Date());
            em.createNamedQuery("DocumentService.removeDocumentTypes")
                .setParameter("idList", idList).setParameter("repositoryID", repositoryID).executeUpdate();
        }
    }

    @Override
    public Collection<Long> replaceDocuments(long snapshotID, List<Long> idList, Long replaceWithID) throws OutOfDateException, LockException {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        if (getPrivileges(snapshot.getRepository().getId()) == null) {
            throw new AccessDeniedException("User cannot remove document types in this repository");
        }
        Collection<Long> affectedModels = new HashSet<>();
        if (!idList.isEmpty()) {
            // The models and symbols already linked to the replacement are looked up once, before
            // any link changes; a link whose model or symbol is in these lists is deleted instead
            // of redirected.
            List<Long> alreadyInModels = getModelsUsingDocument(snapshotID, replaceWithID);
            List<Long> alreadyInSymbols = getSymbolsUsingDocument(snapshotID, replaceWithID);

            idList.stream()
                .map(docID -> {
                    List<ExternalDocLinkEntity> result = new ArrayList<>();
                    // Links store the document id as a string, so the id is converted before
                    // binding.
                    result.addAll(em.createNamedQuery("DocumentService.doclinksModelForDocument", ExternalDocLinkEntity.class)
                        .setParameter("snapshotID", snapshotID)
                        .setParameter("documentID", "" + docID)
                        .getResultList()
                    );
                    result.addAll(em.createNamedQuery("DocumentService.doclinksSymbolForDocument", ExternalDocLinkEntity.class)
                        .setParameter("snapshotID", snapshotID)
                        .setParameter("documentID", "" + docID)
                        .getResultList()
                    );
                    return result;
                })
                .forEach(docLinks -> docLinks.stream()
                    .forEach(docLink -> {
                        ChartModelEntity modelEntity = docLink.getModelEntity();
                        if (modelEntity != null) {
                            long id = modelEntity.getId();
                            // A model link marks its model as affected whether the link is
                            // redirected or deleted.
                            affectedModels.add(id);
                            if (alreadyInModels.contains(id)) {
                                em.remove(docLink);
                            } else {
                                docLink.setDocId("" + replaceWithID);
                            }
                        } else {
                            SymbolEntity symbolEntity = docLink.getSymbolEntity();
                            if (symbolEntity != null) {
                                long id = symbolEntity.getId();
                                if (alreadyInSymbols.contains(id)) {
                                    em.remove(docLink);
                                } else {
                                    docLink.setDocId("" + replaceWithID);
                                }

                                // For a symbol link, every model of the snapshot that uses that
                                // symbol is reported as affected.
                                List<Long> modelList = em.createNamedQuery("DocumentService.modelIdsForSymbol")
                                    .setParameter("snapshotID", snapshotID)
                                    .setParameter("symbolID", id)
                                    .getResultList();
                                affectedModels.addAll(modelList);
                            }
                        }
                    }));

            snapshot.getRepository().setLastModifiedDate(new Date());
            // removeDocuments narrows idList to the documents the caller may write and deletes
            // only those, so the caller's list is changed as well.
            removeDocuments(snapshot.getRepository().getId(), idList);
        }
        return affectedModels;
    }

    @Override
    public Collection<Long> replaceDocumentTypes(long repositoryID, List<Long> idList, Long replaceWithID)
            throws OutOfDateException, LockException {
        if (getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot remove document types in this repository");
        }
        Collection<Long> affectedDocuments = new HashSet<>();
        DocumentTypeEntity replaceWith = em.find(DocumentTypeEntity.class, replaceWithID);
        if (replaceWith != null && !idList.isEmpty()) {
            List<ExternalDocEntity> documents = em.createNamedQuery("DocumentService.listDocumentsByTypes")
                .setParameter("idList", idList).getResultList();

            documents.stream()
                .map(doc -> {
                    // Remove all deleted types and add the one we replace with unless there already is one
                    List<DocumentTypeEntity> documentTypeEntities = doc.getDocumentTypeEntities().stream()
                        .filter(type -> !idList.contains(type.getId())) // Remove those we delete
                        .collect(Collectors.toList());
                    if (!documentTypeEntities.contains(replaceWith)) {
                        documentTypeEntities.add(replaceWith);
                    }
                    doc.setDocumentTypeEntities(documentTypeEntities);
                    doc.setLastModified(new Date());
                    doc.setLastModifiedBy(getUser());
                    doc.setHistoryEdited(true);
                    return doc.getId();
                })
                .forEach(affectedDocuments::add);

            replaceWith.getRepositoryEntity().setLastModifiedDate(new Date());
            removeDocumentTypes(repositoryID, idList);
        }
        return affectedDocuments;
    }

    /*package*/ List<ExternalDocLinkEntity> getDocumentLinksForSymbol(long repositoryID, long symbolID) {
        return em.createNamedQuery("DocumentService.documentLinksForSymbol")
            .setParameter("symbolID", symbolID)
            .getResultList();
    }

    /*package*/ List<ExternalDocLinkEntity> getDocumentLinksForModel(long repositoryID, long modelID) {
        return em.createNamedQuery("DocumentService.documentLinksForModel")
            .setParameter("modelID", modelID).getResultList();
    }

    /**
     * Groups (symbol id, extension document id) rows into a list per symbol; a symbol with no
     * extension documents is absent from the map rather than mapped to an empty list.
     */
    public Map<Long, List<Long>> getExtensionDocumentIDsForSymbols(List<Long> symbolIDList) {
        Map<Long, List<Long>> result = new HashMap<>();
        if (!symbolIDList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.extensionDocumentIdsForSymbols")
                .setParameter("idList", symbolIDList)
                .getResultList());
            while (rs.nextRow()) {
                long symbolID = rs.nextLong();
                long docID = rs.nextLong();
                result.computeIfAbsent(symbolID, key -> new ArrayList<>()).add(docID);
            }
        }
        return result;
    }

    /**
     * Same grouping as for symbols, keyed by model id; models with no extension documents are left
     * out of the map.
     */
    public Map<Long, List<Long>> getExtensionDocumentIDsForModels(List<Long> modelIDList) {
        Map<Long, List<Long>> result = new HashMap<>();
        if (!modelIDList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.extensionDocumentIdsForModels")
                .setParameter("idList", modelIDList)
                .getResultList());
            while (rs.nextRow()) {
                long modelId = rs.nextLong();
                long docID = rs.nextLong();
                result.computeIfAbsent(modelId, key -> new ArrayList<>()).add(docID);
            }
        }
        return result;
    }

    @Override
    public List<List<ValueMap>> getAllDuplicateDocuments(long repositoryID, long languageID) {
        List<List<ValueMap>> valueMaps = new ArrayList<>();
        Map<Integer, List<Long>> duplicateIds = createDuplicatesMap(repositoryID, languageID);
        duplicateIds.values().stream()
            .map(list -> getDocumentHeaders(list))
            .forEach(valueMaps::add);
        return valueMaps;
    }

    @Override
    public List<List<ValueMap>> getDuplicateDocuments(long repositoryID, long languageID, List<Long> idList) {
        List<List<ValueMap>> valueMaps = new ArrayList<>();
        if (!idList.isEmpty()) {
            Map<Integer, List<Long>> duplicateIds = createDuplicatesMap(repositoryID, languageID);
            duplicateIds.values().stream()
                .filter(list -> idList.stream().anyMatch(list::contains))
                .map(list -> getDocumentHeaders(list))
                .forEach(valueMaps::add);
        }
        return valueMaps;
    }

    /**
     * ChartModelEntity selects the model query, and any other class is treated as a symbol. Each
     * row becomes a pair of its first and second string columns.
     */
    List<Map.Entry<String, String>> getConnectedDocuments(Class entityClass, long entityID) {
        Query query;
        if (entityClass == ChartModelEntity.class) {
            query = em.createNamedQuery("DocumentService.modelDocuments")
                .setParameter("modelID", entityID);
        } else {
            query = em.createNamedQuery("DocumentService.symbolDocuments")
                .setParameter("symbolID", entityID);
        }
        List<Entry<String, String>> result = new ArrayList<>();
        JPQLResultSet rs = new JPQLResultSet(query);
        while (rs.nextRow()) {
            result.add(new AbstractMap.SimpleEntry(rs.nextString(), rs.nextString()));
        }
        return result;
    }

    /*package*/ Map<Long, List<Map.Entry<String, String>>> getConnectedDocumentsForSymbols(List<Long> symbolIDList) {
        // Rows are (symbol id, source id, doc id); each symbol maps to its (source id, doc id)
        // pairs, the same pair shape that saveConnectedDocuments matches on.
        Map<Long, List<Entry<String, String>>> result = new HashMap<>();
        if (!symbolIDList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.documentIdsForSymbols")
                .setParameter("idList", symbolIDList)
                .getResultList());
            while (rs.nextRow()) {
                long symbolID = rs.nextLong();
                String sourceId = rs.nextString();
                String docId = rs.nextString();
                result.computeIfAbsent(symbolID, key -> new ArrayList<>())
                    .add(new AbstractMap.SimpleEntry(sourceId, docId));
            }
        }
        return result;
    }

    /*package*/ Map<Long, List<Map.Entry<String, String>>> getConnectedDocumentsForModels(List<Long> modelIdList) {
        // Same shape as the symbol variant, keyed by model id; models without linked documents are
        // absent from the map.
        Map<Long, List<Entry<String, String>>> result = new HashMap<>();
        if (!modelIdList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.documentIdsForModels")
                .setParameter("idList", modelIdList)
                .getResultList());
            while (rs.nextRow()) {
                long modelId = rs.nextLong();
                String sourceId = rs.nextString();
                String docId = rs.nextString();
                result.computeIfAbsent(modelId, key -> new ArrayList<>())
                    .add(new AbstractMap.SimpleEntry(sourceId, docId));
            }
        }
        return result;
    }

    /*package*/ List<Long> getConnectedExtensionDocuments(Class entityClass, long entityID, String provider) {
        // A null provider picks the NoProvider query variants and leaves the provider parameter
        // unbound; otherwise the provider is bound after the query is chosen.
        Query query;
        if (entityClass == ChartModelEntity.class) {
            query = em.createNamedQuery(provider == null
                    ? "DocumentService.modelExtensionDocumentsNoProvider"
                    : "DocumentService.modelExtensionDocuments")
                .setParameter("modelID", entityID);
        } else {
            query = em.createNamedQuery(provider == null
                    ? "DocumentService.symbolExtensionDocumentsNoProvider"
                    : "DocumentService.symbolExtensionDocuments")
                .setParameter("symbolID", entityID);
        }

        if (provider != null) {
            query.setParameter("provider", provider);
        }
        return query.getResultList();
    }

    /**
     * Reads (id, url) rows for the repository and language, normalises each URL and groups the ids
     * by the URL's hashCode. The first id of a hash waits in hashMap, the second creates the group
     * [second, first] in duplicateIds, and later ones are appended, so only hashes seen at least
     * twice are returned.
     */
    private Map<Integer, List<Long>> createDuplicatesMap(long repositoryID, long languageID) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.listDocumentIDAndUrls")
            .setParameter(1, repositoryID)
            .setParameter(2, languageID).getResultList());

        // Matches a ${...} placeholder with exactly eight characters between the braces and
        // captures them as the variable key.
        Pattern p = Pattern.compile("\\$\\{(.{8})\\}");
        DBVariableService variableService = createService(DBVariableService.class);
        Map<Integer, List<Long>> duplicateIds = new HashMap<>();
        Map<Integer, Long> hashMap = new HashMap<>();
        while (rs.nextRow()) {
            long id = rs.nextLong();
            String url = rs.nextString();

            // Replace variables with their values if any
            Matcher matcher = p.matcher(url);
            // The key of the first placeholder is resolved through the variable service for this
            // repository, and replaceAll puts that value in place of each match.
            if (matcher.find()) {
                String key = matcher.group(1);
                String variableValue = variableService.getVariableValue(repositoryID, key);
                url = matcher.replaceAll(variableValue);
            }

            // Remove trailing slashes
            while (url.endsWith("/")) {
                // Trailing slashes are stripped one at a time, so docs/guide and docs/guide// end
                // up in the same group.
                url = url.substring(0, url.length() - 1);
            }

            int hash = url.hashCode();
            if (duplicateIds.containsKey(hash)) {
                duplicateIds.get(hash).add(id);
            } else if (hashMap.containsKey(hash)) {
                duplicateIds.put(hash, Stream.of(id, hashMap.get(hash)).collect(Collectors.toCollection(ArrayList::new)));
            } else {
                hashMap.put(hash, id);
            }
        }
        return duplicateIds;
    }

    /**
     * Each next call reads the following column, so this order must follow the select list of the
     * header query. Owner and last editor are kept only as "first last" display names, not as user
     * maps.
     */
    private ValueMap createDocumentHeader(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.HEADER, ExternalDocEntity.class.getSimpleName());
        long docID = rs.nextLong();
        map.putLong("id", docID);
        map.putString("uuid", rs.nextString());
        map.putBoolean("copyOnPublish", rs.nextBoolean());
        map.putEnum("documentSource", rs.nextEnum(DocumentSource.class));
        map.putDate("created", rs.nextDate());
        map.putDate("lastModified", rs.nextDate());
        String firstName = rs.nextStringNotNull();
        String lastName = rs.nextStringNotNull();
        map.putString("ownerName", firstName + " " + lastName);
        firstName = rs.nextStringNotNull();
        lastName = rs.nextStringNotNull();
        map.putString("lastModifiedByName", firstName + " " + lastName);
        map.putLong("repositoryID", rs.nextLong());
        map.putString("icon", rs.nextString());
        map.putBoolean("showInPanel", rs.nextBoolean());
        map.putString("prefix", rs.nextString());
        map.putBoolean("prefixLocked", rs.nextBoolean());
        return map;
    }

    /**
     * The type header query yields one row per type and language. The first row of a type creates
     * its map with the shared fields, and every row adds one languageMap entry of title and
     * translated flag. Example: type 7 with rows for languages 1 and 2 gives one map whose
     * languageMap has keys 1 and 2.
     */
    private List<ValueMap> createTypeHeaders(JPQLResultSet rs) {
        Map<Long, ValueMap> result = new HashMap<>();
        while (rs.nextRow()) {
            long typeID = rs.nextLong();
            String uuid = rs.nextString();
            Date lastModified = rs.nextDate();
            String title = rs.nextStringNotNull();
            long langID = rs.nextLong();
            boolean translated = rs.nextBoolean();
            long repoID = rs.nextLong();
            String historyPath = rs.nextString();
            boolean historyEdited = rs.nextBoolean();
            ValueMap map = result.get(typeID);
            if (map == null) {
                map = new ValueMap(ValueMap.Type.HEADER, DocumentTypeEntity.class.getSimpleName());
                result.put(typeID, map);
                map.putLong("id", typeID);
                map.putString("uuid", uuid);
                map.putDate("lastModified", lastModified);
                map.putMap("languageMap", new HashMap());
                map.putLong("repositoryID", repoID);
                map.putString("path", historyPath);
                map.putBoolean("edited", historyEdited);
            }
            Map<Long, Map<String, Object>> langMaps = map.getMap("languageMap");
            HashMap<String, Object> langMap = new HashMap<>();
            langMap.put("languageMapTitle", title);
            langMap.put("languageMapTranslated", translated);
            langMaps.put(langID, langMap);
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Reads a full document row in the select order of the document query. Owner, editors and
     * group stay as raw user ids and a group id here; collectReferencedEntities later puts value
     * maps in their place.
     */
    private ValueMap createDocument(JPQLResultSet rs) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, ExternalDocEntity.class.getSimpleName());
        vm.putLong("id", rs.nextLong());
        vm.putString("uuid", rs.nextString());
        vm.putBoolean("copyOnPublish", rs.nextBoolean());
        vm.putEnum("documentSource", rs.nextEnum(DocumentSource.class));
        vm.putString("owner", rs.nextString());
        // The group key is only put when a group id exists, so later passes test
        // containsKey("group") before using it.
        Long groupId = rs.nextLong();
        if (groupId != null) {
            vm.putLong("group", groupId);
        }
        vm.putInteger("permissions", rs.nextInteger());
        vm.putDate("lastModified", rs.nextDate());
        vm.putDate("created", rs.nextDate());
        vm.putString("lastModifiedBy", rs.nextString());
        vm.putString("createdBy", rs.nextString());
        // Referenced entities - replaced by full value maps in a second pass.
        vm.putLong("responsible", rs.nextLong()); // Responsible symbol
        vm.putLong("repositoryID", rs.nextLong());
        vm.putString("path", rs.nextString());
        vm.putBoolean("edited", rs.nextBoolean());
        vm.putString("icon", rs.nextString());
        vm.putBoolean("showInPanel", rs.nextBoolean());
        vm.putString("prefix", rs.nextString());
        vm.putBoolean("prefixLocked", rs.nextBoolean());
        return vm;
    }

    /**
     * Reads an extension document row in the select order of the extension query; no permission
     * data or editable flag is added.
     */
    private ValueMap createExtensionDocument(JPQLResultSet rs) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, ExtensionDocumentEntity.class.getSimpleName());
        vm.putLong("id", rs.nextLong());
        vm.putString("href", rs.nextString());
        vm.putString("name", rs.nextString());
        vm.putString("provider", rs.nextString());
        vm.putString("uuid", rs.nextString());
        vm.putDate("created", rs.nextDate());
        vm.putBoolean("isLeaf", rs.nextBoolean());
        vm.putBoolean("isNew", rs.nextBoolean());
        vm.putInteger("position", rs.nextInteger());
        vm.putByteArray("icon", rs.nextByteArray());
        vm.putLong("modelID", rs.nextLong());
        vm.putLong("symbolID", rs.nextLong());
        vm.putLong("repositoryID", rs.nextLong());
        return vm;
    }

    // Collects all titles and XML for the documents
    private void collectDocumentTitles(Map<Long, ValueMap> vmMap, boolean withXMLDataForManaged) {
        // With withXMLDataForManaged, each document's titles and XML come from one query. Without
        // it, titles come first and only documents whose source is not MANAGED get their XML from
        // a second query, so managed documents in headers have null content. Each row is one
        // (document, language) pair and fills one languageMap entry.
        List<Long> documentIDList = new ArrayList();
        List<Long> unmanagedIDList = new ArrayList();
        for (ValueMap vm : vmMap.values()) {
            documentIDList.add(vm.getLong("id"));
            if (DocumentSource.MANAGED != vm.getEnum(DocumentSource.class, "documentSource")) {
                unmanagedIDList.add(vm.getLong("id"));
            }
        }
        if (documentIDList.isEmpty()) return;
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(withXMLDataForManaged ? "DocumentService.listDocumentTitlesAndXml" : "DocumentService.listDocumentTitles")
            .setParameter("idList", documentIDList).getResultList());
        while (rs.nextRow()) {
            Long docID = rs.nextLong();
            String title = rs.nextStringNotNull();
            String xmlData = withXMLDataForManaged ? rs.nextStringNotNull() : null;
            Long langID = rs.nextLong();
            Boolean translated = rs.nextBoolean();
            // The query is bound to the ids of vmMap, so each row's docID is a key here.
            Map<Long, Map<String, Object>> langMap = vmMap.get(docID).getMap("languageMap");
            if (langMap == null) {
                langMap = new HashMap();
                vmMap.get(docID).putMap("languageMap", langMap);
            }
            Map<String, Object> langMapEntry = new HashMap();
            langMapEntry.put("languageMapTitle", title);
            langMapEntry.put("languageMapContent", xmlData);
            langMapEntry.put("languageMapTranslated", translated);
            langMap.put(langID, langMapEntry);
        }

        // The rest
        if (!withXMLDataForManaged && !unmanagedIDList.isEmpty()) {
            rs = new JPQLResultSet(em.createNamedQuery("DocumentService.listDocumentXml").setParameter("idList", unmanagedIDList).getResultList());
            while (rs.nextRow()) {
                Long docID = rs.nextLong();
                String xmlData = rs.nextStringNotNull();
                Long langID = rs.nextLong();
                Map<Long, Map<String, Object>> langMap = vmMap.get(docID).getMap("languageMap");
                // A language with XML but no title row gets a fresh entry that holds only the
                // content.
                Map<String, Object> langMapEntry = langMap.get(langID);
                if (langMapEntry == null) {
                    langMapEntry = new HashMap();
                    langMap.put(langID, langMapEntry);
                }
                langMapEntry.put("languageMapContent", xmlData);
            }
        }
    }

    // Collects document types for documents as ids
    private void collectTypesForDocuments(Map<Long, ValueMap> vmMap) {
        if (vmMap.isEmpty()) return;
        List<Long> docIDs = new ArrayList();
        for (ValueMap vm : vmMap.values()) {
            docIDs.add(vm.getLong("id"));
        }
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.listTypesForDocuments").setParameter("idList", docIDs).getResultList());
        Map<Long, List<Long>> connectedTypes = new HashMap();
        while (rs.nextRow()) {
            long docID = rs.nextLong();
            List<Long> list = connectedTypes.get(docID);
            if (list == null) {
                list = new ArrayList();
                connectedTypes.put(docID, list);
            }
            list.add(rs.nextLong());
        }
        // Type ids are de-duplicated so that getDocumentTypeHeaders fetches each type once; the
        // same type map instance is then shared by every document that carries that type.
        List<Long> typeIDs = new ArrayList();
        for (List<Long> idList : connectedTypes.values()) {
            for (Long typeID : idList) {
                if (!typeIDs.contains(typeID)) {
                    typeIDs.add(typeID);
                }
            }
        }
        Map<Long, ValueMap> typeMap = new HashMap();
        for (ValueMap typeVM : getDocumentTypeHeaders(typeIDs)) {
            long typeID = typeVM.getLong("id");
            typeMap.put(typeID, typeVM);
        }
        for (Entry<Long, ValueMap> entry : vmMap.entrySet()) {
            List<Long> connectedIDs = connectedTypes.get(entry.getKey());
            List<ValueMap> typeList = new ArrayList();
            ValueMap vm = entry.getValue();
            if (connectedIDs != null) {
                for (long typeID : connectedIDs) {
                    typeList.add(typeMap.get(typeID));
                }
            }
            // A document with no types still gets an empty documentTypes list.
            vm.putList("documentTypes", typeList);
        }
    }

    // Collects the titles of the document types that can be tagged to documents
    // in the repository
    private void collectTypeTitlesForDocuments(Map<Long, ValueMap> vmMap) {
        if (vmMap.isEmpty()) return;
        List<Long> repoIDs = new ArrayList();
        for (ValueMap vm : vmMap.values()) {
            long repoID = vm.getLong("repositoryID");
            if (!repoIDs.contains(repoID)) {
                repoIDs.add(repoID);
            }
        }
        // The query is bound to repository ids, not document ids, so it can return rows for
        // documents outside vmMap, and those rows are skipped. Each type has one language-to-title
        // map shared by all documents, and listForDoc adds it once per document.
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.listTypeTitlesForDocuments")
            .setParameter("idList", repoIDs).getResultList());
        Map<Long, Map> docTypeMap = new HashMap();
        while (rs.nextRow()) {
            Long docID = rs.nextLong();
            if (!vmMap.containsKey(docID)) {
                continue;
            }
            Long typeID = rs.nextLong();
            String title = rs.nextStringNotNull();
            Long langID = rs.nextLong();
            List listForDoc = vmMap.get(docID).getList("typeTitles");
            if (listForDoc == null) {
                listForDoc = new ArrayList();
                vmMap.get(docID).putList("typeTitles", listForDoc);
            }
            Map docType = docTypeMap.get(typeID);
            if (docType == null) {
                docType = new HashMap();
                docTypeMap.put(typeID, docType);
            }
            docType.put(langID, title);
            if (!listForDoc.contains(docType)) {
                listForDoc.add(docType);
            }
        }
        // A document without any type still gets an empty typeTitles list.
        for (ValueMap vm : vmMap.values()) {
            if (!vm.containsKey("typeTitles")) {
                vm.putList("typeTitles", new ArrayList());
            }
        }
    }

    /**
     * Works in two passes. First it gathers every referenced user id, group id and responsible
     * symbol id. It then loads their headers in bulk, users and groups through the user service
     * and symbols through the symbol service, and puts the loaded maps in place of the raw ids. A
     * reference whose header was not returned becomes null.
     */
    private void collectReferencedEntities(Map<Long, ValueMap> vmMap) {
        // We need to fetch all objects and add them as full objects
        Set<String> users = new HashSet();
        Set<Long> groups = new HashSet();
        Set<Long> responsibles = new HashSet();
        for (ValueMap vm : vmMap.values()) {
            // Has to be a user in a document
            users.add(vm.getString("owner"));
            users.add(vm.getString("lastModifiedBy"));
            users.add(vm.getString("createdBy"));
            if (vm.containsKey("group")) {
                groups.add(vm.getLong("group"));
            }
            Long id = vm.getLong("responsible");
            if (id != null) {
                responsibles.add(id);
            }
        }
        UserService userSvc = createService(DBUserService.class);
        Map<String, ValueMap> userMaps = new HashMap();
        for (ValueMap vm : userSvc.getUserHeaders(new ArrayList<>(users))) {
            userMaps.put(vm.getString("userId"), vm);
        }
        Map<Long, ValueMap> groupMaps = new HashMap();
        for (ValueMap vm : userSvc.getGroups(new ArrayList<>(groups))) {
            groupMaps.put(vm.getLong("id"), vm);
        }
        Map<Long, ValueMap> symbolMaps = new HashMap();
        // The symbol service is only created when some document has a responsible symbol.
        if (!responsibles.isEmpty()) {
            DBSymbolService symbolSvc = createService(DBSymbolService.class);
            for (ValueMap vm : symbolSvc.getSymbolHeaders(new ArrayList<>(responsibles))) {
                symbolMaps.put(vm.getLong("id"), vm);
            }
        }
        for (ValueMap vm : vmMap.values()) {
            vm.putValueMap("owner", userMaps.get(vm.getString("owner")));
            vm.putValueMap("lastModifiedBy", userMaps.get(vm.getString("lastModifiedBy")));
            vm.putValueMap("createdBy", userMaps.get(vm.getString("createdBy")));
            if (vm.containsKey("group")) {
                vm.putValueMap("group", groupMaps.get(vm.getLong("group")));
            }
            Long id = vm.getLong("responsible");
            if (id != null) {
                vm.putValueMap("responsible", symbolMaps.get(id));
            }
        }
    }

    /**
     * Every document gets a properties map, even when empty, because saving a map that lacks one
     * makes saveDocumentImpl delete the stored properties. Rows fill a nested map from plugin UUID
     * to property name to value.
     */
    private void collectProperties(Map<Long, ValueMap> vmMap) {
        Set<Long> idList = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
            vm.putMap("properties", new HashMap<>());
        }
        if (! idList.isEmpty()) {
            JPQLResultSet rs = new NativeQuery.Longs(em, SQL_DOCUMENT_PROPERTIES)
                    .setListParam(1, idList).getResultSet();
            while (rs.nextRow()) {
                long docID = rs.nextLong();
                String pluginUUID = rs.nextString();
                Map propsMap = vmMap.get(docID).getMap("properties");
                Map pluginMap = (Map) propsMap.get(pluginUUID);
                if (pluginMap == null) {
                    pluginMap = new HashMap();
                    propsMap.put(pluginUUID, pluginMap);
                }
                // Java evaluates arguments left to right, so the first nextString is the property
                // name and the second is its value, matching the select order of
                // SQL_DOCUMENT_PROPERTIES.
                pluginMap.put(rs.nextString(), rs.nextString());
            }
        }
    }

    /**
     * Every document starts with hasPluginData false, and the ids returned by the query are
     * switched to true.
     */
    private void collectPluginDataInfo(Map<Long, ValueMap> vmMap) {
        Set<Long> idList = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
            vm.putBoolean("hasPluginData", false);
        }
        List<Long> result = em.createNamedQuery("DocumentService.documentsWithPluginData")
                .setParameter("idList", idList)
                .getResultList();
        for (Long id : result) {
            vmMap.get(id).putBoolean("hasPluginData", true);
        }
    }

    /**
     * filterReadable and filterWritable each take one repository id, so the ids are grouped by
     * repository first. The same list is narrowed twice: to readable ids, which are recorded, and
     * then to writable ones. Unreadable maps are then removed, and the rest get _editable.
     */
    private void filterReadableAndSetEditable(Map<Long, ValueMap> vmMap) {
        // Find out which are writeable and readable
        Map<Long, List<Long>> repoMap = new HashMap();
        for (Entry<Long, ValueMap> entry : vmMap.entrySet()) {
            long repoID = entry.getValue().getLong("repositoryID");
            List<Long> idList = repoMap.get(repoID);
            if (idList == null) {
                idList = new ArrayList();
                repoMap.put(repoID, idList);
            }
            idList.add(entry.getKey());
        }
        List<Long> readable = new ArrayList<>();
        List<Long> writable = new ArrayList<>();
        for (Entry<Long, List<Long>> entry : repoMap.entrySet()) {
            List<Long> list = entry.getValue();
            filterReadable(ExternalDocEntity.class, entry.getKey(), list);
            readable.addAll(list);
            filterWritable(ExternalDocEntity.class, entry.getKey(), list);
            writable.addAll(list);
        }
        for (Iterator<Long> it = vmMap.keySet().iterator(); it.hasNext();) {
            long id = it.next();
            if (!readable.contains(id)) {
                // Removing through the iterator avoids ConcurrentModificationException while
                // walking the key set.
                it.remove();
            } else {
                ValueMap vm = vmMap.get(id);
                vm.putBoolean("_editable", writable.contains(id));
            }
        }
    }

    /**
     * One parsed search term with its quote marks removed, paired with one of the four kinds
     * below.
     */
    class SearchTerm {

        /**
         * A plus sign before a term gives MUST instead of MAY, and text between quotes gives the
         * PHRASE variant of either.
         */
        static final int MAY = 0,
            MUST = 1,
            MAY_PHRASE = 2,
            MUST_PHRASE = 3;
        private final String search;
        private final int termType;

        public SearchTerm(String search, int termType) {
            this.search = search;
            this.termType = termType;
        }

        public String getSearchString() {
            return search;
        }

        public int getTermType() {
            return termType;
        }

        /**
         * Builds text such as 'pie':MUST from the term and its kind.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("'");
            builder.append(search);
            builder.append("'");
            if (termType == MAY) builder.append(":MAY");
            else
            if (termType == MUST) builder.append(":MUST");
            else
            if (termType == MAY_PHRASE) builder.append(":MAY_PRHASE");
            else
            if (termType == MUST_PHRASE) builder.append(":MUST_PHRASE");
            return builder.toString();
        }
    }

    /**
     * Pairs a document id with its title for ranking; it declares no equals or hashCode, so
     * instances compare by identity.
     */
    class IdTitle {

        private final String title;
        private final Long id;

        public IdTitle(String title, Long id) {
            this.title = title;
            this.id = id;
        }

        public Long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * The IN ? placeholder is bound with setListParam on NativeQuery.Longs, with the document id
     * as the first parameter.
     */
    private static final String SQL_REMOVE_TYPES_FROM_DOCUMENT
            = "DELETE FROM "
            + "   external_doc_doc_type "
            + "WHERE "
            + "   doc_id = ? "
            + "AND "
            + "   type_id IN ?";

    /**
     * Selecting from doc_type means only type ids that exist there are inserted.
     */
    private static final String SQL_ADD_TYPES_TO_DOCUMENT
            = "INSERT INTO "
            + "   external_doc_doc_type (doc_id, type_id) "
            + "SELECT "
            + "   ?, doc_type.id "
            + "FROM "
            + "   doc_type "
            + "WHERE "
            + "   doc_type.id IN ?";

    /**
     * collectProperties and saveDocumentImpl read the columns in this order: document, plugin
     * UUID, property name, value.
     */
    private static final String SQL_DOCUMENT_PROPERTIES
            = "SELECT "
            + "   fk_doc, plugin_uuid, property_name, property_value "
            + "FROM "
            + "   external_doc_property "
            + "WHERE "
            + "   fk_doc IN ?";

    /**
     * No column list is given, so the four parameters must follow the table's column order;
     * saveDocumentImpl binds document, plugin UUID, name and value.
     */
    private static final String SQL_ADD_DOCUMENT_PROPERTY
            = "INSERT INTO "
            + "   external_doc_property "
            + "VALUES (?,?,?,?)";

    /**
     * A property is identified by document, plugin UUID and property name, the same three parts as
     * the plugin#name keys in saveDocumentImpl.
     */
    private static final String SQL_REMOVE_DOCUMENT_PROPERTY
            = "DELETE FROM "
            + "   external_doc_property "
            + "WHERE "
            + "   fk_doc = ? "
            + "AND "
            + "   plugin_uuid = ? "
            + "AND "
            + "   property_name = ?";

    /**
     * Only the value changes. The row is matched on the same three parts used for deletion, and
     * the new value is bound first.
     */
    private static final String SQL_UPDATE_DOCUMENT_PROPERTY
            = "UPDATE "
            + "   external_doc_property "
            + "SET "
            + "   property_value = ? "
            + "WHERE "
            + "   fk_doc = ? "
            + "AND "
            + "   plugin_uuid = ? "
            + "AND "
            + "   property_name = ?";
}
