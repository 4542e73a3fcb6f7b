package mcdr.retrieval;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import messif.objects.impl.MetaObjectArray;
import messif.objects.util.RankedSortedCollection;
import messif.utility.Parametric;

/**
 * Dataset of documents (sequences) that can be loaded, looked up and searched.
 *
 * @param <I> type of the dataset documents
 */
public abstract class DatasetMgmt<I extends MetaObjectArray> {

    /**
     * Loads all documents of the iterator into the dataset.
     * @param dataIterator source of the documents
     * @param params additional parameters of the loading, may be null
     */
    public abstract void loadData(Iterator<I> dataIterator, Parametric params);

    /**
     * @return all documents of the dataset
     */
    public abstract Collection<I> getAllDocuments();

    /**
     * @param locator locator of a document
     * @return the document with the given locator, or null if there is none
     */
    public abstract I getSingleDocument(String locator);

    /**
     * @param selectedLocators locators of the wanted documents
     * @return the documents of the dataset with the given locators
     */
    public abstract Collection<I> getSelectedDocuments(List<String> selectedLocators);

    /**
     * Finds the documents of the dataset nearest to the query.
     * @param query query document
     * @param k number of nearest documents to return
     * @param includeQueryInResult whether the query itself may be in the result
     * @param params additional parameters of the search, may be null
     * @return the nearest documents in ascending order of distance
     */
    public abstract RankedSortedCollection findNearestDocuments(I query, int k, boolean includeQueryInResult, Parametric params);

    /**
     * Finds the documents nearest to the query among the given candidates.
     * @param query query document
     * @param k number of nearest documents to return
     * @param includeQueryInResult whether the query itself may be in the result
     * @param params additional parameters of the search, may be null
     * @param candidateLocators locators of the documents searched
     * @return the nearest documents in ascending order of distance
     */
    public abstract RankedSortedCollection findNearestDocuments(I query, int k, boolean includeQueryInResult, Parametric params, List<String> candidateLocators);

    /**
     * @return text describing the dataset: its documents and categories
     */
    public abstract String printDatasetStatistics();

}
