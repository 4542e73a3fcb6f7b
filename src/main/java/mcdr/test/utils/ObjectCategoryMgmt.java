package mcdr.test.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Manager of object categories: each category has an id and a description.
 */
public class ObjectCategoryMgmt {

    /**
     * Category of objects.
     */
    public static class Category {

        /**
         * Id of the category, as it appears in the object locators.
         */
        public final String id;

        /**
         * Human-readable description of the category.
         */
        public final String description;

        /**
         * @param id id of the category
         * @param description description of the category
         */
        private Category(String id, String description) {
            this.id = id;
            this.description = description;
        }

    }

    /**
     * Categories by their ids.
     */
    private final Map<String, Category> categories = new HashMap<>();

    /**
     * Creates a manager without any category.
     */
    public ObjectCategoryMgmt() {
    }

    /**
     * Creates a manager holding the categories of a description file. Each
     * line of the file holds the category id, a TAB and the category
     * description.
     * @param file path of the category description file
     * @throws IOException if the file cannot be read
     */
    public ObjectCategoryMgmt(String file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\t", 2);
                if (parts.length == 2) {
                    categories.put(parts[0].trim(), new Category(parts[0].trim(), parts[1].trim()));
                }
            }
        }
    }

    /**
     * Returns the category of the given id; an unknown category is created,
     * with its id as its description.
     * @param categoryId id of the category
     * @return the category of the given id
     */
    public Category getOrCreateObjectCategory(String categoryId) {
        return categories.computeIfAbsent(categoryId, id -> new Category(id, id));
    }

}
