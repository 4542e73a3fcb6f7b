/*
 * Holds the settings for one retrieval phase in final fields with getters: the phase name and
 * type, object class, query objects, dataset management, result size and search parameters. The
 * query collection and other objects are stored by reference, not copied, so changes made
 * elsewhere stay visible through the getters.
 */
package mcdr.test.utils;

import java.util.Collection;

import messif.objects.AbstractObject;
import messif.utility.Parametric;

public class SinglePhaseRetrievalSettings {

	private final String phaseName;
	private final PhaseProcessingSettings.searchPhase searchPhase;
	private final Class objectClass;
	private final Collection<AbstractObject> queryObjects;
	private final MwDatasetMgmtOld dataMgmt;
	private final int resultSize;
	private final Parametric searchParams;

	
	/**
	 * The parameter searchParam is stored as searchParams and returned by getSearchParams.
	 */
	public SinglePhaseRetrievalSettings(String phaseName, PhaseProcessingSettings.searchPhase searchPhase, Class objectClass, Collection<AbstractObject> queryObjects, MwDatasetMgmtOld dataMgmt,
	                                    int resultSize, Parametric searchParam) {
		this.phaseName = phaseName;
		this.searchPhase = searchPhase;
		this.objectClass = objectClass;
		this.queryObjects = queryObjects;
		this.dataMgmt = dataMgmt;
		this.resultSize = resultSize;
		this.searchParams = searchParam;
	}

	public String getPhaseName() {
		return phaseName;
	}

	public int getResultSize() {
		return resultSize;
	}

	public Parametric getSearchParams() {
		return searchParams;
	}
	
	public PhaseProcessingSettings.searchPhase getSearchPhase(){
		return searchPhase;		
	}
	
	public Collection<AbstractObject> getQueryObjects(){
		return queryObjects;		
	}
	
	public MwDatasetMgmtOld getDataMgmt(){
		return dataMgmt;		
	}
	
	public Class getObjectClass(){
		return objectClass;		
	}		
	
}
