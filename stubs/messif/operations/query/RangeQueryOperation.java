/*
 * Stand-in for the messif library's RangeQueryOperation (the library is not served by any
 * registry): only the members that the project calls.
 */
package messif.operations.query;

import messif.objects.AbstractObject;
import messif.objects.LocalAbstractObject;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;
import messif.operations.AnswerType;
import messif.operations.RankingQueryOperation;

/**
 * All objects within a radius of a query object.
 */
public class RangeQueryOperation extends RankingQueryOperation {

    private final float radius;

    /**
     * @param queryObject the query object
     * @param radius the largest distance taken
     * @param answerType whether the answer holds the objects or their copies
     */
    public RangeQueryOperation(LocalAbstractObject queryObject, float radius, AnswerType answerType) {
        super(queryObject, answerType, new RankedSortedCollection());
        this.radius = radius;
    }

    /**
     * Takes the object only when its distance is within the radius.
     */
    @Override
    public RankedAbstractObject addToAnswer(AbstractObject object, float distance, float[] objectDistances) {
        return distance <= radius ? super.addToAnswer(object, distance, objectDistances) : null;
    }

}
