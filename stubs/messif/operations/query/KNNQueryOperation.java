/*
 * Stand-in for the messif library's KNNQueryOperation (the library is not served by any registry):
 * only the members that the project calls.
 */
package messif.operations.query;

import messif.objects.LocalAbstractObject;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;
import messif.operations.AnswerType;
import messif.operations.RankingQueryOperation;

/**
 * The k nearest neighbours of a query object.
 */
public class KNNQueryOperation extends RankingQueryOperation {

    /**
     * @param queryObject the query object
     * @param k the number of neighbours
     */
    public KNNQueryOperation(LocalAbstractObject queryObject, int k) {
        this(queryObject, k, AnswerType.ORIGINAL_OBJECTS);
    }

    /**
     * @param queryObject the query object
     * @param k the number of neighbours
     * @param answerType whether the answer holds the objects or their copies
     */
    public KNNQueryOperation(LocalAbstractObject queryObject, int k, AnswerType answerType) {
        this(queryObject, k, false, answerType, new RankedSortedCollection());
    }

    /**
     * @param queryObject the query object
     * @param k the number of neighbours
     * @param storeMetaDistances whether partial distances are stored; this stand-in has none
     * @param answerType whether the answer holds the objects or their copies
     * @param answerCollection the collection that receives the answer; it keeps k objects
     */
    public KNNQueryOperation(LocalAbstractObject queryObject, int k, boolean storeMetaDistances, AnswerType answerType, RankedSortedCollection answerCollection) {
        super(queryObject, answerType, answerCollection);
        answerCollection.setMaximalCapacity(k);
    }

    /**
     * Measures the distance of the object to the query object and offers it to the answer.
     * @param object the object
     * @return the ranked object stored in the answer, or null if it was not taken
     */
    public RankedAbstractObject addToAnswer(LocalAbstractObject object) {
        return addToAnswer(object, getQueryObject().getDistance(object), null);
    }

}
