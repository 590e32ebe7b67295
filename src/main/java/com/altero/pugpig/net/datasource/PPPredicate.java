/*
 * Builds Predicate<Dictionary> objects that test a page's property dictionary against a map from
 * schema name to a list of accepted values. Three builders fill that map, each through
 * addPredicate, and then hand it to pugpigPredicateTemplate. The map can come from the config's
 * "Default Predicate" entry, from a comma-separated "schema#value" command string, or from the
 * given page's own values for the default schemas.
 */
package com.altero.pugpig.net.datasource;

import com.android.internal.util.Predicate;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

// PPPredicate is a utility class which can be used to quickly create
// NSPredicate-style objects

public class PPPredicate {

    /**
     * Schemas are ANDed and their values ORed. For example, {section:[news, sport]} matches a
     * section of "sport" or a section list [arts, news], and fails when section is absent unless a
     * null value is listed. An empty map matches everything.
     */
    private static Predicate<Dictionary> pugpigPredicateTemplate(final Dictionary predicates) {
        return new Predicate<Dictionary>() {
            public boolean apply(Dictionary properties) {
                for (Object schemaObject: predicates.allKeys()) {
                    String schema = (String)schemaObject;

                    ArrayList predicateValues = (ArrayList)predicates.objectForKey(schema);
                    // The property lookup ignores case, so schema "Section" finds a "section"
                    // property.
                    Object propertyObject = properties.objectForCaseInsensitiveStringKey(schema);

                    boolean matched = false;
                    for (Object predicateValue: predicateValues) {
                        // Null for the value implies a wildcard for this schema
                        if (predicateValue == null) {
                            matched = true;
                            break;
                        }
                        // A list property matches if it contains the value; any other property
                        // must equal it. A missing property matches only the null wildcard.
                        if ((propertyObject != null) && ((propertyObject instanceof ArrayList && ((ArrayList)propertyObject).contains(predicateValue)) || (!(propertyObject instanceof ArrayList) && propertyObject.equals(predicateValue)))) {
                            matched = true;
                            break;
                        }
                    }

                    // One schema without a match rejects the whole dictionary.
                    if (!matched) {
                        return false;
                    }
                }

                return true;
            }
        };
    }

    private static Dictionary defaultPredicatePropertiesForDocument(Document document) {
        // Every schema in this dictionary is expected to map to a list of values, as the loop in
        // defaultPredicateForDocument casts it.
        return (PPConfig.sharedConfig().dictionaryForKey("Default Predicate"));
    }

    public static Predicate<Dictionary> defaultPredicateForDocument(Document document) {
        Dictionary properties = defaultPredicatePropertiesForDocument(document);

        Dictionary predicates = new Dictionary();

        for (Object keyObject: properties.allKeys()) {
            String key = (String)keyObject;
            ArrayList readPropertyValues = (ArrayList) properties.objectForKey(key);

            for (Object valueObject: readPropertyValues) {
                addPredicate(predicates, key, valueObject);
            }
        }

        return pugpigPredicateTemplate(predicates);
    }


    public static Predicate<Dictionary> predicateWithPugpigPredicateCommandString(String command) {
        Dictionary predicates = new Dictionary();

        // For example, "section#news,section#sport,author" gives section:[news, sport] and
        // author:[null]. Because the split limit is 2, "a#b#c" gives schema a with value "b#c".
        // The values are Strings, so they match only String properties.
        String[] tuples = command.split(",");

        for (String tuple: tuples) {
            String[] splitTuples = tuple.split("#", 2);
            String schema = ((splitTuples.length > 0) ? splitTuples[0] : null);
            String value = ((splitTuples.length > 1) ? splitTuples[1] : null);
            addPredicate(predicates, schema, value);
        }

        return pugpigPredicateTemplate(predicates);
    }

    public static Predicate<Dictionary> predicateForPageWithDefaultCategoriesFromDocument(PPUniquePageToken page, Document document) {
        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource)document.dataSource();
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(page, dataSource);

        Dictionary predicates = new Dictionary();

        for (Object property: defaultPredicatePropertiesForDocument(document).allKeys()) {
            String schema = (String)property;

            // Only schemas named in the default config are consulted, with this page's values for
            // each.
            ArrayList properties = dataSource.propertiesForPageNumber(pageNumber, schema);
            if (properties != null) {
                for (Object value: properties) {
                    addPredicate(predicates, schema, value);
                }
            }
        }

        // When the page has none of the default schemas, matching falls back to the token itself
        // under "PPUniquePageToken", compared with PPUniquePageToken.equals.
        if (predicates.count() == 0) {
            addPredicate(predicates, "PPUniquePageToken", page);
        }

        return pugpigPredicateTemplate(predicates);
    }

    /**
     * The per-schema list is created on first use, and a repeated value is stored only once.
     */
    private static void addPredicate(Dictionary predicates, String schema, Object value) {
        ArrayList values = (ArrayList)predicates.objectForKey(schema);
        if (values == null) {
            values = new ArrayList();
        }
        if (!values.contains(value)) {
            values.add(value);
        }
        predicates.setObject(values, schema);
    }

}
