package mcdr.sequence;

import messif.objects.DistanceFunction;

import smf.sequences.DistanceAllowsNonEquilength;
import smf.sequences.Sequence;

/**
 * Dynamic time warping distance of two sequences over their piecewise distances.
 *
 * @param <T> type of the sequences' data
 */
public class DTWSequenceDist<T> implements DistanceFunction<Sequence<T>>, DistanceAllowsNonEquilength {

    /**
     * @return the smallest sum of piecewise distances along a warping path
     * from the first pieces to the last ones of both sequences
     */
    @Override
    public float getDistance(Sequence<T> s1, Sequence<T> s2) {
        int n = s1.getSequenceLength();
        int m = s2.getSequenceLength();
        float[][] dtw = new float[n + 1][m + 1];
        for (int i = 0; i <= n; i++) {
            for (int j = 0; j <= m; j++) {
                dtw[i][j] = Float.POSITIVE_INFINITY;
            }
        }
        dtw[0][0] = 0;
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                float best = Math.min(dtw[i - 1][j - 1], Math.min(dtw[i - 1][j], dtw[i][j - 1]));
                dtw[i][j] = s1.getPiecewiseDist(i - 1, s2, j - 1) + best;
            }
        }
        return dtw[n][m];
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Class<? extends Sequence<T>> getDistanceObjectClass() {
        Class sequenceClass = Sequence.class;
        return (Class<? extends Sequence<T>>) sequenceClass;
    }

}
