package com.melnerio.offcard.trex.core.monitor;

import com.melnerio.offcard.trex.core.TestElementAnchor;

import java.lang.annotation.Annotation;

/**
 * A listener for some elementary TRex events.
 * All callback method signatures include a parameter "anchor" to identify the 
 * element which the event belongs to.
 */
public interface TestMonitor {

    /** 
     * gets called at the beginning of a test.<br/>
     * @param anchor the anchor identifying the element
     * @param versionSpecifier the configurable version specifier string     */
    public void init(TestElementAnchor anchor, String versionSpecifier);
    public void exit(TestElementAnchor anchor);

    public void starting(TestElementAnchor anchor);

    public void finished(TestElementAnchor anchor);
    
    public void skipped(TestElementAnchor anchor);
    
    public void accepted(TestElementAnchor anchor, Annotation acceptorAnnotation, boolean startOfMapping);
    
    public void startingMethod(TestElementAnchor anchor, Method method);
    
    public void finishedMethod(TestElementAnchor anchor, Method method);
    
    public void stateChanged(TestElementAnchor anchor, Method method); 
    
    /**
     * Names the phase reported by startingMethod, finishedMethod and stateChanged. NONE_OR_OTHER
     * stands for anything outside the listed phases.
     */
    public enum Method{
    	NONE_OR_OTHER{
    		// toString gives a display name, not the constant name, so
    		// Method.valueOf(m.toString()) throws IllegalArgumentException for every constant. Use
    		// name() for round trips.
    		public String toString(){
    			return "<none/other>";
    		}
    	},
    	PREPROCESSING{
    		public String toString(){
    			return "preprocessing";
    		}
    	},
    	PREPROCESSING_PER_CHILD{
    		public String toString(){
    			return "preprocessingPerChild";
    		}
    	},
    	FOCUS{
    		public String toString(){
    			return "focus";
    		}
    	},
    	VERIFICATION{
    		public String toString(){
    			return "verification";
    		}
    	},
    	POSTPROCESSING_PER_CHILD{
    		public String toString(){
    			return "postprocessingPerChild";
    		}
    	},
    	POSTPROCESSING{
    		public String toString(){
    			return "postprocessing";
    		}
    	},
    }
}
