/*
 * Turns a cell's stored mood string and the user's mood settings into id lists for display. The
 * constructor does all the work in one pass and leaves the results in public fields; no other
 * method recomputes them, so a settings change needs a new instance.
 */
package com.dralavia.periodcalendar.model_compat;

import android.content.Context;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.view.MoodIconProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

/**
 * Gathers one cell's mood ids, the mood ids in their recently used order, up to 8 of them that are
 * not hidden, and every mood that is not hidden.
 */
public class CellDetail {
	public Cell cell;
	public ArrayList<Integer> moodIds,allSymptomIds,visibleSymptomIds,availableIds;
	public String hiddenMoods;
	public LinkedHashMap<Integer, HashMap<String, Integer>> symptomNames;
	/**
	 * True when the stored string starts with "#", which is dropped before parsing; "#" alone
	 * gives an empty list.
	 */
	public boolean moodFormatted;
	public CellDetail(Context context, Cell cell){
		this.cell=cell;
		hiddenMoods=AppSettings.getHiddenMoodIds(context);
		moodIds=new ArrayList<Integer>();
		String moods=cell.getNote().getMoods();
		if(moods==null)moods="";
		if(moods.startsWith("#")){
			moodFormatted=true;
			if(moods.length()>1){
				moods=moods.substring(1);
			}else{
				moods="";
			}
		}
		StringTokenizer st2=new StringTokenizer(moods, ",");
		while(st2.hasMoreElements()){
			// Empty tokens are skipped, but a non-numeric one throws NumberFormatException out of
			// the constructor.
			moodIds.add(Integer.valueOf(st2.nextElement().toString()));
		}
		String symptoms=AppSettings.getMoodList(context);
		allSymptomIds=new ArrayList<Integer>();
		visibleSymptomIds=new ArrayList<Integer>();
		StringTokenizer st=new StringTokenizer(symptoms, ",");
		int visibleCount=0;
		while(st.hasMoreElements()){
			Integer id=Integer.valueOf(st.nextElement().toString());
			allSymptomIds.add(id);
			// Wrapping the id in commas keeps 1 from matching inside ",12,"; the hidden string
			// needs commas at both ends of an id for it to match.
			if(visibleCount<8&&!hiddenMoods.contains(","+id+",")){
				visibleSymptomIds.add(id);
				visibleCount++;
			}
		}
		MoodIconProvider mip=new MoodIconProvider(context);
		symptomNames=mip.getIcons();
		Iterator<Integer> iter=symptomNames.keySet().iterator();
		availableIds=new ArrayList<Integer>();
		while(iter.hasNext()){
			int i=iter.next();
			if(hiddenMoods.contains(","+i+","))continue;
			availableIds.add(i);
		}
	}
}
