package se.pelrabex.ejb.plugins.attributes;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import se.pelrabex.ejb.store.JPQLResultSet;
import se.pelrabex.mt.rest.RestLocale;

/**
 * Formats the raw values of a repository's attributes as plain strings for the REST services: a rich text value
 * (data type se.pelrabex.rich.text, HTML) becomes its text, with a line break for each paragraph or break; values
 * of other data types are strings already and are returned as they are.
 */
public class AttributeFormatter {

    private static final String RICH_TEXT = "se.pelrabex.rich.text";

    private static final String SQL_DATA_TYPES =
        "SELECT "
    + "   t.id, t.data_type_descr_xml "
    + "FROM "
    + "   description_type t "
    + "WHERE "
    + "   t.fk_repository = ?"
    ;

    private final EntityManager em;
    private final long repositoryId;
    private Map<Long, String> dataTypes;

    public AttributeFormatter(EntityManager em, long repositoryId) {
        this.em = em;
        this.repositoryId = repositoryId;
    }

    /**
     * @param typeId   the attribute (description) type
     * @param language the language of the value
     * @param value    the raw value
     *
     * @return the value as a plain string
     */
    public String getStringValue(long typeId, RestLocale language, String value) {
        if (value == null || !RICH_TEXT.equals(dataType(typeId)) || value.indexOf('<') < 0) {
            return value;
        }
        return plainText(value);
    }

    private String dataType(long typeId) {
        if (dataTypes == null) {
            dataTypes = new HashMap<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(SQL_DATA_TYPES)
                .setParameter(1, repositoryId)
                .getResultList());
            while (rs.nextRow()) {
                dataTypes.put(rs.nextLong(), rs.nextString());
            }
        }
        return dataTypes.get(typeId);
    }

    private static String plainText(String html) {
        StringBuilder text = new StringBuilder();
        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {

            // depth inside elements whose content is not text (head, title, style, script)
            private int hidden = 0;

            @Override
            public void handleText(char[] data, int pos) {
                if (hidden == 0) {
                    text.append(data);
                }
            }

            @Override
            public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
                if (isHidden(tag)) {
                    hidden++;
                } else if (tag.breaksFlow()) {
                    lineBreak();
                }
            }

            @Override
            public void handleEndTag(HTML.Tag tag, int pos) {
                if (isHidden(tag)) {
                    hidden--;
                } else if (tag.breaksFlow()) {
                    lineBreak();
                }
            }

            @Override
            public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
                if (tag == HTML.Tag.BR) {
                    text.append('\n');
                } else if (tag.breaksFlow()) {
                    lineBreak();
                }
            }

            private boolean isHidden(HTML.Tag tag) {
                return tag == HTML.Tag.HEAD || tag == HTML.Tag.TITLE || tag == HTML.Tag.STYLE || tag == HTML.Tag.SCRIPT;
            }

            private void lineBreak() {
                if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                    text.append('\n');
                }
            }
        };

        try {
            new ParserDelegator().parse(new StringReader(html), callback, true);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read rich text.", e);
        }
        return text.toString().trim();
    }

}
