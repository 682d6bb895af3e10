/*
 * Extends LogRecord with a LogEvent, the source object, class and name, and transient LogFormat
 * arrays used by annotation logging. One constructor builds records for a given event and source.
 * The other copies any LogRecord, including its private caller fields, and keeps the T-Rex
 * attributes only when the input is already a TRexLogRecord. getLogFormat slices the stored format
 * array by event and caches the slice until setLogFormat replaces the array. Serialization is
 * refused while any format array is non-empty.
 */
package com.melnerio.offcard.trex.core.logging;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.logging.LogRecord;

/**
 * T-Rex log handlers receive LogRecords which are handled by <tt>TRexLogRecord</tt>. For external
 * log records all attributes added by T-Rex are not set and null, and the event is
 * {@link LogEvent#UNKNOWN}.
 */
public class TRexLogRecord extends LogRecord {

	static final long serialVersionUID = 7096967771568191999L;

	/**
	 * These private LogRecord fields are read and written by reflection, so a copy keeps the
	 * original caller data instead of inferring a new one.
	 */
	private final static Field LOG_RECORD_SOURCE_CLASS_NAME     = Reflector.getAccessibleField(LogRecord.class, "sourceClassName");
	private final static Field LOG_RECORD_SOURCE_METHOD_NAME    = Reflector.getAccessibleField(LogRecord.class, "sourceMethodName");
	private final static Field LOG_RECORD_NEED_TO_INFER_CALLER  = Reflector.getAccessibleField(LogRecord.class, "needToInferCaller");

	private LogEvent logEvent;
	private Object sourceObject;
	private Class<?> sourceClass;
	private String sourceName;

	private transient LogFormat[] logFormat;
	private transient LogFormat[] invokeFormat;
	private transient LogFormat[] resultFormat;



	TRexLogRecord(LogEvent logEvent, Object sourceObject, String message) {
		super(logEvent.getLevel(), message);
		this.logEvent = logEvent;
		this.sourceObject = sourceObject;
		if (sourceObject != null) {
			// A Class argument sets only the source class; the source name then falls back to the
			// class's simple name.
			if (sourceObject instanceof Class<?>) {
				this.sourceObject = null;
				setSourceClass(ClassUtil.getUnwrappedClass((Class<?>)sourceObject));
			} else {
				// setSourceClass runs while sourceName is still null and fills in the simple class
				// name, which the next line replaces with the object's toString.
				setSourceClass(ClassUtil.getUnwrappedClass(sourceObject.getClass()));
				this.sourceName = sourceObject.toString();
			}
		}
	}

	TRexLogRecord(LogRecord logRecord) {
		super(logRecord.getLevel(), logRecord.getMessage());
		Reflector.setField(LOG_RECORD_SOURCE_CLASS_NAME,    this, Reflector.getField(LOG_RECORD_SOURCE_CLASS_NAME,    logRecord));
		Reflector.setField(LOG_RECORD_SOURCE_METHOD_NAME,   this, Reflector.getField(LOG_RECORD_SOURCE_METHOD_NAME,   logRecord));
		Reflector.setField(LOG_RECORD_NEED_TO_INFER_CALLER, this, Reflector.getField(LOG_RECORD_NEED_TO_INFER_CALLER, logRecord));

		setLoggerName(logRecord.getLoggerName());
		setResourceBundleName(logRecord.getResourceBundleName());
		setResourceBundle(logRecord.getResourceBundle());
		setParameters(logRecord.getParameters());
		setThrown(logRecord.getThrown());

		// The format arrays are not copied, so a copied record returns null from getLogFormat
		// until setLogFormat is called.
		if (logRecord instanceof TRexLogRecord) {
			TRexLogRecord trexLogRecord = (TRexLogRecord)logRecord;
			logEvent = trexLogRecord.logEvent;
			sourceObject = trexLogRecord.sourceObject;
			sourceClass = trexLogRecord.sourceClass;
			sourceName = trexLogRecord.sourceName;
		} else {
			logEvent = LogEvent.UNKNOWN;
			sourceObject = null;
			sourceClass = null;
			sourceName = null;
		}
	}



	@Override
	public Object[] getParameters() {
		Object[] params = super.getParameters();
		// A copy is returned, and no parameters or an empty array both come back as null.
		return params != null && params.length > 0? Arrays.copyOf(params, params.length): null;
	}

	@Override
	public void setParameters(Object[] parameters) {
		// An empty array is stored as null, so it reads the same as no parameters.
		super.setParameters(parameters != null && parameters.length == 0? null: parameters);
	}

	public LogEvent getEvent() {
		return logEvent;
	}

	public Object getSourceObject() {
		return sourceObject;
	}

	public Class<?> getSourceClass() {
		return sourceClass;
	}

	void setSourceClass(Class<?> sourceClass) {
		this.sourceClass = sourceClass;
		// An existing name, such as one from toString, is never overwritten here.
		if (sourceName == null) {
			sourceName = sourceClass != null? ClassUtil.getSimpleClassName(sourceClass): null;
		}
		if (sourceClass != null) {
			setSourceClassName(ClassUtil.getClassName(sourceClass));
		}
	}

	public String getSourceName() {
		return sourceName;
	}

	public LogFormat[] getLogFormat() {
		LogFormat[] logFormatSelection = null;
		Object[] parameters = getParameters();
		switch(logEvent) {
		case INVOKE:
			if ((logFormatSelection = invokeFormat) == null && logFormat  != null && parameters != null) {
				// Entry 0 holds the return format and entries 1 to n match the parameters; for
				// example, 3 parameters give copyOfRange(logFormat, 1, 4). Entries past the end of
				// logFormat come back as null.
				logFormatSelection = invokeFormat = Arrays.copyOfRange(logFormat, 1, parameters.length + 1);
			}
			break;
		case RETURN:
			if ((logFormatSelection = resultFormat) == null && logFormat  != null && parameters != null) {
				// Only entry 0 is taken, and only when the record has parameters.
				logFormatSelection = resultFormat = Arrays.copyOfRange(logFormat, 0, 1);
			}
			break;
		default:
			break;
		}
		return logFormatSelection;
	}

	void setLogFormat(LogFormat[] logFormat) {
		this.logFormat = logFormat;
		// Both cached slices are cleared so that they are rebuilt from the new array.
		this.resultFormat = null;
		this.invokeFormat = null;
	}



	private void writeObject(ObjectOutputStream out) throws IOException {
		// The format arrays are transient, so this check stops a record from being written while
		// it still holds formats that would be lost.
		if ((logFormat   != null && logFormat.length   > 0)
		 || (invokeFormat != null && invokeFormat.length > 0)
		 || (resultFormat != null && resultFormat.length > 0)) {
			throw new NotSerializableException();
		}
		out.defaultWriteObject();
	}

}
