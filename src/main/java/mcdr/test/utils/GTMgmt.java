package mcdr.test.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Allows interfacing with the Ground truth by getting, at a time, the necessary
 * info required to calculate precision / recall values of sequence search results.
 * 
 */
public class GTMgmt {
	/**
	 * Both maps hold the same locator lines, one keyed by category id and the other by parent
	 * sequence id. Duplicate lines collapse because the values are sets.
	 */
	HashMap<String, Set<String>> categoryLocatorsMap = new HashMap<String, Set<String>>();
	HashMap<String, Set<String>> sequenceActionsMap = new HashMap<String, Set<String>>();

	ObjectCategoryMgmt categoryMgmt  = new ObjectCategoryMgmt("y:/datasets/mocap/hdm05/meta/category_description_short.txt");

	public GTMgmt() throws IOException
	{

	}

	public void loadData(String fileName) throws FileNotFoundException, IOException
	{
		BufferedReader br = new BufferedReader(new FileReader(fileName));

		// Read file line-by-line; each line is an action locator indexed by category and by sequence id

		while (br.ready()) {
			String line = br.readLine();
			// Part 0 is the sequence id and part 1 the category. A line without an underscore
			// makes the index access throw ArrayIndexOutOfBoundsException.
			String[] locatorArray = line.split("_");
			String seqId = locatorArray[0];
			String category = locatorArray[1];

			if (!categoryLocatorsMap.containsKey(category)) {
				categoryLocatorsMap.put(category, new HashSet<String>());
			}
			categoryLocatorsMap.get(category).add(line);

			if (!sequenceActionsMap.containsKey(seqId)) {
				sequenceActionsMap.put(seqId,new HashSet<String>());
			}
			sequenceActionsMap.get(seqId).add(line);

		}
		br.close();
	}

	/**
	 * Write the category descriptions that match the given locator.
	 * More specifically, for every category that the query locator intersects
	 * with write down the description, as it is provided in the category metadata
	 * file. 
	 * 
	 * @param queryLocator
	 */
	public void writeMatchingCategories(String queryLocator) {
		String querySeqId = ObjectMgmt.parseObjectParentSequenceId(queryLocator);
		int queryOffset = ObjectMgmt.parseObjectOffset(queryLocator);
		int queryLength = ObjectMgmt.parseObjectLength(queryLocator);

		// Throws NullPointerException if the query's sequence id was never loaded.
		for(String actionLocator:sequenceActionsMap.get(querySeqId)) {
			String actionCategory = ObjectMgmt.parseObjectCategoryId(actionLocator);
			int actionOffset = ObjectMgmt.parseObjectOffset(actionLocator);
			int actionLength = ObjectMgmt.parseObjectLength(actionLocator);
			// Ranges are half-open [offset, offset+length). They overlap only when the later start
			// lies before the earlier end, so touching ranges print nothing.
			if (Math.max(queryOffset, actionOffset) < Math.min(actionOffset+actionLength, queryOffset+queryLength)) {
				// The percentage is overlap over query length, truncated by integer division.
				// Query 100+100 and action 150+150 print 150-200 and 50%.
				System.out.println("   "+Math.max(queryOffset, actionOffset)+"-"+Math.min(actionOffset+actionLength, queryOffset+queryLength)+": "+categoryMgmt.getOrCreateObjectCategory(actionCategory).description+
						"   ("+100*(Math.min(actionOffset+actionLength, queryOffset+queryLength)-Math.max(queryOffset, actionOffset))/queryLength+"%)");

			}

		}

	}

	/**
	 * Gets the description of a sequence's classification category
	 * (e.g. jump)
	 * 
	 * @param actionLocator
	 * @return category's description
	 */
	public String getCategoryDescription(String actionLocator) {
		String actionCategory = ObjectMgmt.parseObjectCategoryId(actionLocator);
		return categoryMgmt.getOrCreateObjectCategory(actionCategory).description;
	}

	/**
	 * Returns the number of relevant documents associated with the query. 
	 * From the entire result set the query object must be filtered.
	 * 
	 * @return required result set size
	 */
	public Integer getNumberOfRelevantDocumentsForQuery(String queryLocator, boolean replaceZeroByOne) {
		String category = ObjectMgmt.parseObjectCategoryId(queryLocator);
		// Unknown categories give 0 regardless of replaceZeroByOne.
		if(!categoryLocatorsMap.containsKey(category)) {
			return 0;
		}
		// Subtracts one for the query itself, which assumes the query is among the loaded
		// locators. A one-member category gives 0, which is raised to 1 only when replaceZeroByOne
		// is set.
		Integer requiredResultSize= categoryLocatorsMap.get(category).size()-1;
		if((requiredResultSize==0)&&(replaceZeroByOne)) {
			requiredResultSize=1;
		}
		return requiredResultSize;
	}
	
	/**
	 * Return the size of the specified category
	 * @param categoryId
	 * @return size of category
	 */
	public Integer getCategorySize(String categoryId) {
		if(!categoryLocatorsMap.containsKey(categoryId)) {
			return 0;
		}
		return categoryLocatorsMap.get(categoryId).size();
	}
	

	/**
	 * Returns the internal map itself, so callers' changes affect later lookups.
	 */
	public HashMap<String, Set<String>> getSequenceActionsMap() {
		return sequenceActionsMap;
	}

	
	public HashMap<String, Set<String>> getCategoryLocatorsMap() {
		return categoryLocatorsMap;
	}
}
