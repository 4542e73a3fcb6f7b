/*
 * Fills subsequence-matching matrices in the constructor: distances[i][j] is the lowest
 * accumulated piecewise distance aligning the first i query elements with a data stretch ending at
 * element j-1, and startPositions[i][j] carries the 1-based data position where that alignment
 * began. The bottom row thus gives the best match and its start for each data end position.
 */
package mcdr.retrieval;

import smf.sequences.Sequence;

/**
 * SPRING algorithm searching for subsequences of a data sequence that are similar to a query sequence.
 */
public class SPRINGSubsequenceSearchAlgorithm {

    private final float[][] distances;

    private final int[][] startPositions;

    public SPRINGSubsequenceSearchAlgorithm(Sequence querySequence, Sequence dataSequence) {
        int querySize = querySequence.getSequenceLength();
        int dataSize = dataSequence.getSequenceLength();
        distances = new float[querySize + 1][dataSize + 1];
        startPositions = new int[querySize + 1][dataSize + 1];

        // Initiallization of the matrices
        for (int i = 0; i <= dataSize; i++) {
            distances[0][i] = 0;
            // Zero cost in row 0 lets a match begin at any data element; a path leaving row 0 at
            // column 2 starts at position 3, the third data element.
            startPositions[0][i] = i + 1;
        }
        for (int i = 1; i <= querySize; i++) {
            distances[i][0] = Float.MAX_VALUE;
            startPositions[i][0] = 0;
        }

        for (int j = 1; j <= dataSize; j++) {
            for (int i = 1; i <= querySize; i++) {
                float bestDist = Math.min(distances[i - 1][j], Math.min(distances[i][j - 1], distances[i - 1][j - 1]));
                distances[i][j] = querySequence.getPiecewiseDist(i - 1, dataSequence, j - 1) + bestDist;

                // Ties prefer the diagonal, then the left, then the upper cell.
                if (bestDist == distances[i - 1][j - 1]) {
                    startPositions[i][j] = startPositions[i - 1][j - 1];
                } else if (bestDist == distances[i][j - 1]) {
                    startPositions[i][j] = startPositions[i][j - 1];
                } else {
                    startPositions[i][j] = startPositions[i - 1][j];
                }
            }
        }
    }

    public float[][] getDistances() {
        return distances;
    }

    public int[][] getStartPositions() {
        return startPositions;
    }

}
