/*
 * Reads all sequences from a fixed data file and collects their locators. It then shuffles the
 * locators and writes at most querySetSize of them, one per line, to a fixed output file.
 */
package mcdr.test.utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsDTW;

import messif.objects.util.StreamGenericAbstractObjectIterator;

public class RandomQuerySetGenerator { 


	/**
	 * Upper bound on the number of locators written.
	 */
	private static final int querySetSize = 100;

	public static void main(String[] args) throws Exception {  
	
			Class<? extends SequenceMotionWords<?>> mwClass = SequenceMotionWordsDTW.class;
			String queryFile = "y:/datasets/mocap/hdm05/motion_words/quantized/hdm05-annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-pivots-kmedoids-350.data"; 			
			String outputFile = "y:/datasets/mocap/hdm05/motion_words/quantized/hdm05-randomQueryLocators-100.data";
			
			List<String> outputQueryIds = new ArrayList<>();
			
			//-----------------------------------------------------------------------
			// read the query set and collect the query locators
			//-----------------------------------------------------------------------				
			StreamGenericAbstractObjectIterator actionsFileIterator = new StreamGenericAbstractObjectIterator(mwClass, queryFile);
			while(actionsFileIterator.hasNext()){			
				// Each object is cast to the DTW sequence class, which matches mwClass.
				SequenceMotionWordsDTW dtwSeq = (SequenceMotionWordsDTW)actionsFileIterator.next();			
				outputQueryIds.add(dtwSeq.getLocatorURI());				
			}
			actionsFileIterator.close();
			
			Collections.shuffle(outputQueryIds);
			// If the file holds fewer than 100 sequences, all of them are kept in shuffled order;
			// for example, 250 locators are cut to the first 100 after shuffling.
			outputQueryIds = outputQueryIds.subList(0, Math.min(querySetSize, outputQueryIds.size()));
	
			// Any existing output file is overwritten; closing the buffered writer flushes the
			// lines before the file writer is closed.
			FileWriter fw = new FileWriter(outputFile);
			BufferedWriter bw = new BufferedWriter(fw);
			for(String queryId : outputQueryIds)
				bw.write(queryId + "\n");
			
			bw.close();
			fw.close();
	

   }
}
