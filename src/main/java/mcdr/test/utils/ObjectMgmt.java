package mcdr.test.utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import messif.objects.AbstractObject;
import messif.objects.LocalAbstractObject;
import messif.objects.util.StreamGenericAbstractObjectIterator;

/**
 * Manager of objects, each with its categories. Objects are kept by their
 * locators, which have the form "sequenceId_categoryId_offset_length" (e.g.
 * "3136_17_0_223"): the id of the parent sequence, the category id, and the
 * first frame and the number of frames of the object in its parent sequence.
 */
public class ObjectMgmt {

    /**
     * Manager that gives the categories of the read objects.
     */
    private final ObjectCategoryMgmt categoryMgmt;

    /**
     * Objects by their locators, in the order they were added.
     */
    private final Map<String, LocalAbstractObject> objects = new LinkedHashMap<>();

    /**
     * Categories of the objects, by the objects' locators.
     */
    private final Map<String, Set<ObjectCategoryMgmt.Category>> objectCategories = new LinkedHashMap<>();

    /**
     * @param categoryMgmt manager that gives the categories of the read objects
     */
    public ObjectMgmt(ObjectCategoryMgmt categoryMgmt) {
        this.categoryMgmt = categoryMgmt;
    }

    /**
     * Reads all objects of a file and adds those that pass the given
     * restrictions, each with the category parsed from its locator.
     * @param objectClass class of the objects in the file
     * @param fileName path of the file
     * @param categoryIds ids of the categories whose objects are added; null adds objects of all categories
     * @param ignoredCategoryIds ids of the categories whose objects are not added; null ignores no category
     * @param minObjectLength least length (the locator's frame count) of an added object; null for no lower bound
     * @param maxObjectLength greatest length (the locator's frame count) of an added object; null for no upper bound
     * @param printStatistics whether the numbers of read, added and held objects, and of held objects of each category, are printed
     * @throws IllegalArgumentException if the class cannot be read from a stream
     * @throws IOException if the file cannot be opened
     */
    public void read(Class<? extends LocalAbstractObject> objectClass, String fileName, String[] categoryIds, String[] ignoredCategoryIds,
            Integer minObjectLength, Integer maxObjectLength, boolean printStatistics) throws IllegalArgumentException, IOException {
        StreamGenericAbstractObjectIterator<LocalAbstractObject> iterator = new StreamGenericAbstractObjectIterator<>(objectClass, fileName);
        int readCount = 0;
        int addedCount = 0;
        try {
            while (iterator.hasNext()) {
                LocalAbstractObject obj = iterator.next();
                readCount++;
                String categoryId = parseObjectCategoryId(obj);
                if (categoryIds != null && !Arrays.asList(categoryIds).contains(categoryId)) {
                    continue;
                }
                if (ignoredCategoryIds != null && Arrays.asList(ignoredCategoryIds).contains(categoryId)) {
                    continue;
                }
                if (minObjectLength != null && parseObjectLength(obj.getLocatorURI()) < minObjectLength) {
                    continue;
                }
                if (maxObjectLength != null && parseObjectLength(obj.getLocatorURI()) > maxObjectLength) {
                    continue;
                }
                Set<ObjectCategoryMgmt.Category> categories = new HashSet<>();
                categories.add(categoryMgmt.getOrCreateObjectCategory(categoryId));
                addObject(obj, categories);
                addedCount++;
            }
        } finally {
            iterator.close();
        }
        if (printStatistics) {
            System.out.println("Read " + readCount + " objects from " + fileName + ", added " + addedCount + ", holding " + objects.size());
            Map<String, Integer> categoryCounts = new TreeMap<>();
            for (Set<ObjectCategoryMgmt.Category> categories : objectCategories.values()) {
                for (ObjectCategoryMgmt.Category category : categories) {
                    categoryCounts.merge(category.id, 1, Integer::sum);
                }
            }
            for (Map.Entry<String, Integer> entry : categoryCounts.entrySet()) {
                System.out.println("  category " + entry.getKey() + " (" + categoryMgmt.getOrCreateObjectCategory(entry.getKey()).description + "): " + entry.getValue() + " objects");
            }
        }
    }

    /**
     * Adds an object with its categories; an object with the locator of an
     * object already held replaces it.
     * @param obj the object
     * @param categories categories of the object
     */
    public void addObject(LocalAbstractObject obj, Set<ObjectCategoryMgmt.Category> categories) {
        objects.put(obj.getLocatorURI(), obj);
        objectCategories.put(obj.getLocatorURI(), categories);
    }

    /**
     * @return the locators of the held objects, in the order the objects were added
     */
    public Collection<String> getLocators() {
        return Collections.unmodifiableSet(objects.keySet());
    }

    /**
     * @param locator locator of an object
     * @return the object with the given locator, or null if there is none
     */
    public LocalAbstractObject getObjectByLocator(String locator) {
        return objects.get(locator);
    }

    /**
     * @return the held objects, in the order they were added
     */
    public Collection<LocalAbstractObject> getObjects() {
        return Collections.unmodifiableCollection(objects.values());
    }

    /**
     * @return the number of held objects
     */
    public int getObjectCount() {
        return objects.size();
    }

    /**
     * @param locator locator of the form "sequenceId_categoryId_offset_length"
     * @return the category id (the second part of the locator)
     */
    public static String parseObjectCategoryId(String locator) {
        return locator.split("_")[1];
    }

    /**
     * @param obj object with a locator of the form "sequenceId_categoryId_offset_length"
     * @return the category id (the second part of the object's locator)
     */
    public static String parseObjectCategoryId(AbstractObject obj) {
        return parseObjectCategoryId(obj.getLocatorURI());
    }

    /**
     * @param locator locator of the form "sequenceId_categoryId_offset_length"
     * @return the id of the parent sequence (the first part of the locator)
     */
    public static String parseObjectParentSequenceId(String locator) {
        return locator.split("_")[0];
    }

    /**
     * @param obj object with a locator of the form "sequenceId_categoryId_offset_length"
     * @return the id of the parent sequence (the first part of the object's locator)
     */
    public static String parseObjectParentSequenceId(AbstractObject obj) {
        return parseObjectParentSequenceId(obj.getLocatorURI());
    }

    /**
     * @param locator locator of the form "sequenceId_categoryId_offset_length"
     * @return the first frame of the object in its parent sequence (the third part of the locator)
     */
    public static int parseObjectOffset(String locator) {
        return Integer.parseInt(locator.split("_")[2]);
    }

    /**
     * @param locator locator of the form "sequenceId_categoryId_offset_length"
     * @return the number of frames of the object (the fourth part of the locator)
     */
    public static int parseObjectLength(String locator) {
        return Integer.parseInt(locator.split("_")[3]);
    }

}
