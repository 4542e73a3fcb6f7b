/*
 * Stand-in for the messif library's RankingQueryOperation (the library is not served by any
 * registry): only the members that the project calls.
 */
package messif.operations;

import java.util.Iterator;

import messif.objects.AbstractObject;
import messif.objects.LocalAbstractObject;
import messif.objects.util.AbstractObjectIterator;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;

/**
 * A query that ranks objects by their distance to its query object.
 */
public abstract class RankingQueryOperation {

    private final LocalAbstractObject queryObject;

    private final AnswerType answerType;

    private RankedSortedCollection answer;

    /**
     * @param queryObject the query object
     * @param answerType whether the answer holds the objects or their copies
     * @param answer the collection that receives the answer
     */
    protected RankingQueryOperation(LocalAbstractObject queryObject, AnswerType answerType, RankedSortedCollection answer) {
        this.queryObject = queryObject;
        this.answerType = answerType;
        this.answer = answer;
    }

    /**
     * @return the query object
     */
    public LocalAbstractObject getQueryObject() {
        return queryObject;
    }

    /**
     * Measures the distance of every object to the query object and offers it to the answer.
     * @param objects the objects to rank
     */
    public void evaluate(AbstractObjectIterator<? extends LocalAbstractObject> objects) {
        while (objects.hasNext()) {
            LocalAbstractObject object = objects.next();
            addToAnswer(object, queryObject.getDistance(object), null);
        }
    }

    /**
     * Offers an object with its distance to the answer.
     * @param object the object
     * @param distance its distance to the query object
     * @param objectDistances partial distances, not used here
     * @return the ranked object stored in the answer, or null if it was not taken
     */
    public RankedAbstractObject addToAnswer(AbstractObject object, float distance, float[] objectDistances) {
        return answer.add(answerType, object, distance, objectDistances);
    }

    /**
     * @return the answer in ascending order of distance
     */
    public Iterator<RankedAbstractObject> getAnswer() {
        return answer.iterator();
    }

    /**
     * @return the distance of the furthest answer object when the answer is full, otherwise
     * {@link Float#MAX_VALUE}
     */
    public float getAnswerDistance() {
        return answer.getThresholdDistance();
    }

    /**
     * @return whether the answer holds as many objects as it may
     */
    public boolean isAnswerFull() {
        return answer.isFull();
    }

    /**
     * Replaces the answer collection; it keeps as many objects as the current one may.
     * @param answerCollection the collection that receives the answer from now on
     */
    public void setAnswerCollection(RankedSortedCollection answerCollection) {
        answerCollection.setMaximalCapacity(answer.getMaximalCapacity());
        this.answer = answerCollection;
    }

    /**
     * @return a copy of the answer collection
     * @throws CloneNotSupportedException if the collection cannot be copied
     */
    public RankedSortedCollection getAnswerCollectionClone() throws CloneNotSupportedException {
        return answer.clone();
    }

}
