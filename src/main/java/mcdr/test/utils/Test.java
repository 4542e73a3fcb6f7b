/*
 * Reads only the first sequence from a fixed data file and prints it, then prints its reduced form
 * with factor 2. An empty file prints nothing.
 */
package mcdr.test.utils;

import java.io.IOException;

import mcdr.sequence.impl.SequenceMotionWordsNMatchesDTW;

import messif.objects.util.StreamGenericAbstractObjectIterator;

public class Test { 

	public static void main(String[] args) throws IllegalArgumentException, IOException {  
		StreamGenericAbstractObjectIterator actionsFileIterator = new StreamGenericAbstractObjectIterator(SequenceMotionWordsNMatchesDTW.class, "y:/datasets/mocap/hdm05/motion_words/quantized/hdm05-annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-pivots-kmedoids-350.data");
		if(actionsFileIterator.hasNext()){
			SequenceMotionWordsNMatchesDTW object = (SequenceMotionWordsNMatchesDTW)actionsFileIterator.next();
			System.out.println(object);
			// Prints the reduced copy right after the original so the two can be compared.
			System.out.println(object.getReducedSMW(2));
		}
   }
}
