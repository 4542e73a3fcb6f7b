package mcdr.retrieval;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Class dedicated to storing, processing and evaluation the 
 * retrieval result for a single search phase.
 */
public class SinglePhaseSearchResult {
    
    /**
     * Name of the phase that is represented by this instance
     */
    private String phaseName;
    
    /**
     * Map with stored query results per query.
     */
    private final Map<String, List<String>> resultsMap;
    
    /**
     * Map with stored processing times per query.
     */
    private final Map<String, Long> processingTimesMap;
    
    /**
     * Map with stored size of the expected result set per query.
     */
    private final Map<String, Integer> requiredResultSizesMap;    
    
    /**
     * Regular expression for parsing locators.
     */
    private static final String LOCATOR_REG_EXP = "_|\\.";
    
    /**
     * Method that parses the category ID from the locator.
     * @param locator Locator from which the category ID used to be parsed.
     * @return Category ID
     */
    private String parseObjectCategoryId(String locator) {
        // Splits on "_" or "." and takes the second part, so "seq_07_2.txt" gives "07". A locator
        // with neither separator throws ArrayIndexOutOfBoundsException.
        return locator.split(LOCATOR_REG_EXP)[1];
    }    
    
    /**
     * The three maps share query keys and are filled together only in addResult.
     */
    public SinglePhaseSearchResult(String phaseName) {
        this.phaseName = phaseName;
        resultsMap = new HashMap<>();
        processingTimesMap = new HashMap<>();
        requiredResultSizesMap = new HashMap<>();
    }
    
    /**
     * Method adding a search result to this object to be stored.
     * @param queryId Query identification.
     * @param requiredResultSize Size of the result list required
     * (expected number of relevant results).
     * @param resultIds List of the result identifications.
     * @param processingTime Result processing time in milliseconds.
     * @return Whether the result was accepted (was not duplicate).
     */
    public boolean addResult(String queryId, int requiredResultSize, List<String> resultIds, Long processingTime) {
        // check if there is not a result about this query already
        if (!resultsMap.containsKey(queryId)) {        
            // store required result size
            requiredResultSizesMap.put(queryId, requiredResultSize);

            // otherwise store the results
            resultsMap.put(queryId, resultIds);
            // The result list is stored as given, so later changes to it by the caller show in all
            // statistics.
            processingTimesMap.put(queryId, processingTime);
            return true;
        }
        // otherwise return false, we did not accept as there is already 
        // a value for this query
        return false;
    }
    
    /**
     * Method for computing the average precision (i.e. average proportion of the 
     * returned objects that are of same category).
     * @return Average search precision in per query range <0,1>
     */
    public float getAverageSearchPrecision() {
        // The mean over queries of relevant count divided by required size. 3 relevant with 4
        // required gives 0.75. The Integer unboxes into float division, and with no stored results
        // the answer is NaN.
        float rtv = 0f;
        
        for (String query : resultsMap.keySet()) {
            // first compute precision for this query
            // amount of retrieved candidates that are relevant (i.e. of the same class)
            // over the required result size
            rtv += getNumberOfRelevantItems(query, resultsMap.get(query)) / 
                    requiredResultSizesMap.get(query);
        }
        
        return rtv / resultsMap.size();
    }
    
    /**
     * Method for computing the average precision (i.e. average proportion of the 
     * returned objects that are of same category).
     * @return Mapping of categories to their average search precision in per query range <0,1>
     */
    public Map<String, Float> getAverageSearchPrecisionPerCategory() {
        // Macro average per query category, where the category comes from the query locator.
        HashMap<String, Float> result = new HashMap<>();
        HashMap<String, Integer> categorySizes = new HashMap<>();
        
        for (String query : resultsMap.keySet()) {
            String queryCategory = parseObjectCategoryId(query);
            // first compute precision for this query
            // amount of retrieved candidates that are relevant (i.e. of the same class)
            // over the required result size
            if (!result.containsKey(queryCategory)) {
                result.put(queryCategory, 0f);
                // in parallel I also keep track of category sizes for later averaging
                categorySizes.put(queryCategory, 0);
            }
            // update the search precision for this category so we get the average
            result.put(queryCategory, result.get(queryCategory) + 
                    getNumberOfRelevantItems(query, resultsMap.get(query)) / 
                    requiredResultSizesMap.get(query));
            // update the number of queries for this category so we get the average correctly
            categorySizes.put(queryCategory, categorySizes.get(queryCategory) + 1);
        }
        
        // now get the avg from the accumulated sums
        for (String category : result.keySet()) {
            // The divisor is at least 1, since a category enters both maps together on its first
            // query.
            result.put(category, result.get(category) / categorySizes.get(category));
        }
        
        return result;
    }    

    /**
     * Per-query precision with the larger of the required and the returned size as denominator, so
     * too few and too many results both lower it.
     */
    public float getAverageSearchPrecisionMicro() {
        float sumOfPrecisions = 0f;
        float sumOfGood;
        float sumOfAll;
                
        for (String query : resultsMap.keySet()) {
            // first compute precision for this query
            // amount of retrieved candidates that are relevant (i.e. of the same class)
            sumOfGood = getNumberOfRelevantItems(query, resultsMap.get(query));
            // over the larger of the required and the retrieved result size
            sumOfAll = Integer.max(requiredResultSizesMap.get(query), resultsMap.get(query).size());
            
            // Required 5 with 8 returned and 4 relevant gives 4/8 = 0.5.
            sumOfPrecisions += sumOfGood / sumOfAll;
        }
        
        return sumOfPrecisions / resultsMap.keySet().size();
    }

    /**
     * Pooled ratio of total relevant over total sizes, so queries with larger sizes weigh more
     * than in the per-query average.
     */
    public float getAverageSearchPrecisionMicroHonza() {
        float sumOfGood = 0f;
        float sumOfSizes = 0f;
                
        for (String query : resultsMap.keySet()) {
            // amount of retrieved candidates that are relevant (i.e. of the same class)
            sumOfGood += getNumberOfRelevantItems(query, resultsMap.get(query));
            // over the larger of the required and the retrieved result size
            sumOfSizes += Integer.max(requiredResultSizesMap.get(query), resultsMap.get(query).size());
        }
        
        // Zero when no queries are stored gives 0/0 = NaN.
        return sumOfGood / sumOfSizes;
    }
    
    /**
     * Always divides by topK per query, so a list shorter than topK counts its missing places as
     * misses. topK 3 with 2 relevant results gives 2/3.
     */
    public float getAverageSearchPrecisionMicro(int topK) {
        float sumOfGood = 0f;
        float sumOfAll = 0f;
                
        for (String query : resultsMap.keySet()) {
            // amount of relevant candidates (i.e. of the same class) among the top-k
            sumOfGood += getNumberOfRelevantItems(query, resultsMap.get(query), topK);
            // over top-k
            sumOfAll += topK;
        }
        
        return sumOfGood / sumOfAll;
    }    
    
    /**
     * Method for computing the average number of results with the same class as the query
     * per query result.
     * @return Average number of relevant objects in the result set <0,inf>
     */
    public float getAverageNumberOfRelevantCandidates() {
        float rtv = 0f;
        
        for (String query : resultsMap.keySet()) {
            // compute relevant items for this query
            rtv += getNumberOfRelevantItems(query, resultsMap.get(query));
        }
        
        return rtv / resultsMap.size();
    }
    
    /**
     * Private method for computing the number of results with the same class as the query (locator).
     * @param locator Query locator.
     * @param candidates Set of result candidates.
     * @return Number of relevant items.
     */
    private float getNumberOfRelevantItems(String locator, List<String> candidates) {
        // Counts every returned item, so duplicates in the list are counted again.
        float rtv = 0f;
        
        for (String candidate : candidates) {
            // count candidates of the same category as the query
            if (parseObjectCategoryId(locator).equals(parseObjectCategoryId(candidate))) {
                rtv += 1;
            }
        }
        
        return rtv;
    }   
    
    /**
     * Private method for computing the number of results with the same class as the query (locator).
     * @param locator Query locator.
     * @param candidates Set of result candidates.
     * @param topK Only top-k results are considered
     * @return Number of relevant items.
     */
    private float getNumberOfRelevantItems(String locator, List<String> candidates, int topK) {
        // counter is at least 1 when compared, so a topK of 0 or less never stops the loop and all
        // candidates are counted.
        float rtv = 0f;
        int counter = 0;
        
        for (String candidate : candidates) {
            // count candidates of the same category as the query
            if (parseObjectCategoryId(locator).equals(parseObjectCategoryId(candidate))) {
                rtv += 1;
            }
            counter++;
            
            // stop after the top-k candidates
            if (counter == topK) {
                break;
            }
        }
        
        return rtv;
    }    
    
    /**
     * Method for computing the average number of returned objects for all queries.
     * @return Average number of returned objects for a query <0,inf>
     */
    public float getAverageNumberOfCandidates() {
        // Average length of the stored result lists, not of the required sizes.
        float rtv = 0f;
        
        for (String query : resultsMap.keySet()) {
            // query results size increase
            rtv += resultsMap.get(query).size();
        }
        
        return rtv / resultsMap.size();
    }    
    
    /**
     * Method for computing the number of queries whose results contain fewer
     * objects of the query class than required.
     * @return Number of queries with insufficient same class candidates
     */
    public int getNumberOfQueriesWithInsufficientSameClassCandidates() {
        int rtv = 0;
        
        for (String query : resultsMap.keySet()) {
            // The float count is compared with the unboxed required size.
            if (getNumberOfRelevantItems(query, resultsMap.get(query)) < requiredResultSizesMap.get(query)) {
                rtv++;
            }
        }
        
        return rtv;
    }
    
    /**
     * Method for computing the number of queries whose results contain fewer
     * objects than required.
     * @return Number of queries with insufficient candidates
     */
    public int getNumberOfQueriesWithInsufficientCandidates() {
        int rtv = 0;
        
        for (String query : resultsMap.keySet()) {
            if (resultsMap.get(query).size() < requiredResultSizesMap.get(query)) {
                rtv++;
            }
        }
        
        return rtv;
    }    
    
    /**
     * Method for computing the average size of the result set asked by clients.
     * @return Average size of the result set.
     */
    public float getAverageResultSetSize() {
        float rtv = 0f;
        
        for (String query : requiredResultSizesMap.keySet()) {
            rtv += requiredResultSizesMap.get(query);
        }
                
        // NaN when no results are stored.
        return rtv / requiredResultSizesMap.size();
    }    
    
    /**
     * Method for computing the average category size.
     * @return Average category size.
     */
    public float getAverageCategorySize() {
        // Takes the required size of the first query seen per category in hash order. This equals
        // the category size only if all its queries share one required size.
        float rtv = 0f;
        HashSet<String> seenCategories = new HashSet<>();
        String category;
        
        for (String query : requiredResultSizesMap.keySet()) {
            category = parseObjectCategoryId(query);
            if (!seenCategories.contains(category)) {
                seenCategories.add(category);
                rtv += requiredResultSizesMap.get(query);
                System.out.println(category + ": " + requiredResultSizesMap.get(query));
            }
        }
                
        return rtv / seenCategories.size();
    }    
    
    /**
     * Method checking whether the search results did not contain the same object
     * twice.
     */
    public void checkDistinctResults() {
        // Only prints a message. Nothing is removed and nothing is thrown.
        HashSet<String> distinctResults;
        
        for (String query : resultsMap.keySet()) {
            distinctResults = new HashSet<>();            
            
            for (String result : resultsMap.get(query)) {
                distinctResults.add(result);
            }
            
            if (distinctResults.size() != resultsMap.get(query).size()) {
                System.out.println("PROBLEM, repeating result objects!");
            }
            
            if (distinctResults.contains(query)) {
                System.out.println("PROBLEM, query locator in result!");
            }
        }
    }
    
    /**
     * Method for computing the average processing time.
     * @return Average processing time of a query.
     */
    public Double getAverageProcessingTime() {
        // Results loaded from a file carry time 0 and lower this average.
        Double rtv = 0d;
        
        for (Long time : processingTimesMap.values()) {
            rtv += time;
        }
        
        return rtv / processingTimesMap.size();
    }
    
    /**
     * Method for summarizing search results.
     * @param additionalInfo Builder receiving the top-k precisions for k from 1 to 10
     * @return Tab-separated search statistics
     */
    public String printSearchStatistics(StringBuilder additionalInfo) {
        String rtv = new String();       
        
        // One line of top-i precision for i = 1 to 10, written to the caller's builder.
        for (int i = 1; i <= 10; i++) {     
            additionalInfo.append(i + "\t" + getAverageSearchPrecisionMicro(i) + "\n");
        }
        
        // write out the most important information
        // avg result set size | avg number of candidates | 
        // avg precision | avg pooled precision | avg processing time
        rtv += getAverageResultSetSize() + "\t" + 
                getAverageNumberOfCandidates() + "\t" + 
                getAverageSearchPrecisionMicro() + "\t" + 
                getAverageSearchPrecisionMicroHonza() + "\t" + 
                getAverageProcessingTime();      
        
        return rtv;
    }
    
    /**
     * Method for writing the results to a file.
     * @param filepath Path to the file.
     * @throws IOException 
     */
    public void writeResultsToFile(String filepath) throws IOException {
        // Writes "query|r1;r2;..." in hash order, which loadResultFromFile reads through its ';'
        // branch. A query with no results gives "query|".
        FileWriter resultWriter = new FileWriter(filepath);
        boolean isFirst;
        
        for (String query : resultsMap.keySet()) {
            // write the query line
            resultWriter.append(query + "|");
            // Reset for each query so separators never cross lines.
            isFirst = true;
            
            // write the results line
            for (String result : resultsMap.get(query)) {
                // separate (with semicolon) every result except the first one
                if (!isFirst) {
                    resultWriter.append(";");
                } 
                isFirst = false;
                
                // add the current result
                resultWriter.append(result);
            } // for each result in the result set
            
            // append a new line to separate the results
            resultWriter.append("\n");
            
        } // for each query result
        
        resultWriter.flush();
        resultWriter.close();
    }
    
    /**
     * Method for loading the results from a phase from a result file. If there is a duplicate
     * query, only the first result is loaded.
     * @param filepath Path to the file.
     * @param requiredResultSize Required result size for the query (i.e. how many best scoring similar objects
     * we expect that the query should return)
     * @throws FileNotFoundException
     * @throws IOException 
     */
    public void loadResultFromFile(String filepath, int requiredResultSize) throws FileNotFoundException, IOException {
        // Every loaded query gets the same requiredResultSize. Because addResult keeps the first
        // entry, a duplicate query or one already stored keeps its earlier result.
        FileReader fr = new FileReader(filepath);
        BufferedReader br = new BufferedReader(fr);
        String line;
        String queryLocator;
        String[] resultLocators;
        List<String> cleanedLocators;
        
        while(br.ready()) {
            // A line is skipped if it has no '|' or if "Result" occurs anywhere in it.
            line = br.readLine();
            
            // skip lines without results and header lines
            if (!line.contains("|") || line.contains("Result")) {
                continue;
            }
            
            // get the query locator from the 'query|results' line
            queryLocator = line.substring(0, line.indexOf("|"));

            // results are separated by ';', otherwise by spaces
            if (line.contains(";")) {
                // The ';' branch is taken whenever any ';' follows the bar. A one-locator line has
                // none and is split on spaces.
                resultLocators = line.substring(line.indexOf("|") + 1).split(";");
            } else {
                resultLocators = line.substring(line.indexOf("|") + 1).split(" ");
            }
            
            // skip empty locators and cut off parenthesized parts before continuing
            cleanedLocators = new ArrayList<>();
            for (String resultLocator : resultLocators) {
                // Blanks come from doubled separators or a trailing separator.
                if (resultLocator.trim().length() == 0) {
                    continue;
                }
                
                if (resultLocator.contains("(")) {
                    // "seq_07_2(0.42)" becomes "seq_07_2".
                    resultLocator = resultLocator.substring(0, resultLocator.indexOf("("));
                }
                
                cleanedLocators.add(resultLocator);
            }            
            
            // method returns true if the result was accepted and false if
            // other result for same query is already in result map
            this.addResult(queryLocator, requiredResultSize, cleanedLocators, 0l);            
        }        
        br.close();
    }    

    /**
     * @return the resultsMap
     */
    public Map<String, List<String>> getResultsMap() {
        // This is the live map, so changes made through it affect all statistics.
        return resultsMap;
    }
}
