/*
 * Records card-session activity as a bounded list of task entries, oldest first, each holding the
 * command and response APDUs seen while it was the newest entry. The connection listener drives
 * it: on connect it subscribes the APDU listener to a card channel and logs a connect task, on
 * establish it subscribes the task listener, and on release it unsubscribes both. Task and APDU
 * events update or extend whatever entry is last in the list. Registered ITaskLogListeners hear of
 * every add, update, removal or wholesale change, and the list can be saved as text or XML and
 * reloaded from schema-checked XML.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.OffcardConfig;
import com.melnerio.offcard.gp.open.GpEnvironment;
import com.melnerio.offcard.gp.open.IConnectionListener;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.lite.ApduEvent;
import com.melnerio.offcard.terminal.lite.IApduListener;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;
import com.melnerio.offcard.util.XmlSchema;
import com.melnerio.offcard.util.XmlSchemaBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TaskLog
{
    /**
     * Fixed set of four values choosing whether output includes task entries, APDU entries, both
     * or neither; from() looks a value up by its key and returns null for an unknown key.
     */
    public static class LogContent
    {
        public static final LogContent Apdus;
        /**
         * Declared before None so that the map exists when the constructor registers each
         * constant; static fields initialise in textual order, and moving this below None would
         * make that constructor call fail on a null map.
         */
        private static Map IdMap = new HashMap();
        public static final LogContent None = new LogContent("None", "None", false, false);
        public static final LogContent Tasks;
        public static final LogContent TasksApdus;
        
        private boolean _apdus;
        private String _id;
        private String _name;
        private boolean _tasks;

        /**
         * Runs after IdMap and None have been initialised, so all four constants end up registered
         * under their keys.
         */
        static
        {
            Apdus = new LogContent("APDUs only", "Apdu", false, true);
            Tasks = new LogContent("Tasks only", "Task", true, false);
            TasksApdus = new LogContent("Tasks and APDUs", "TaskApdu", true, true);
        }
        
        public static LogContent from(String key) {
            return (LogContent) IdMap.get(key);
        }

        private LogContent(String name, String key, boolean tasks, boolean apdus) {
            _name = name;
            _id = key;
            _tasks = tasks;
            _apdus = apdus;
            // A second constant with the same key would replace the first in the lookup.
            IdMap.put(key, this);
        }
        
        public boolean apdus() {
            return _apdus;
        }
        
        public String getId() {
            return _id;
        }

        public String getName() {
            return _name;
        }
        
        public boolean tasks() {
            return _tasks;
        }
    }
    public static final String SchemaFilename = "TaskLog.xsd";
    private IApduListener _apduListener = new ApduListener();
    private IConnectionListener _connectionListener = new ConnectionListener();

    /**
     * Only the listener classes consult this flag; addTask, load and clear add or remove entries
     * whether or not logging is enabled.
     */
    private boolean _isEnabled = true;

    /**
     * Maximum number of task entries kept; addTask, load and setHighWatermark all trim to it by
     * dropping the oldest entries.
     */
    private int _highWatermark = 1024;

    /**
     * A set, so registering the same listener twice delivers each event once; every fire method
     * iterates over an array copy, so a listener may remove itself while being notified.
     */
    private Set _listeners = new HashSet();

    private XmlSchema _schema = null;

    private ITaskListener _taskListener = new TaskListener();

    /**
     * Holds TaskLogElements with the newest at the end, which is where the task and APDU listeners
     * look for the entry to update.
     */
    private LinkedList _tasks = new LinkedList();

    public void addTask(ITask task) {
        TaskLogElement element = new TaskLogElement(task);
        
        // Eviction happens before appending, so a full log stays at the watermark: with 1024
        // entries and the default watermark, the oldest is removed and reported through
        // taskRemoved, then the new one is appended.
        if (_tasks.size() >= _highWatermark) {
            removeFirstTask();
        }
        _tasks.add(element);
        fireTaskAdded(element);
    }

    public void addTaskLogListener(ITaskLogListener listener) {
        if (listener != null) {
            _listeners.add(listener);
        }
    }

    /**
     * Listeners get a single modelChanged instead of one taskRemoved per entry.
     */
    public void clear() {
        _tasks.clear();
        fireModelChanged();
    }

    public void enable(boolean enable) {
        _isEnabled = enable;
    }
    
    private void fireApduAdded(ApduLogElement element) {
        ITaskLogListener[] listeners = getListeners();
        
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].apduAdded(element);
        }
    }
    
    private void fireModelChanged() {
        ITaskLogListener[] listeners = getListeners();
        
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].modelChanged();
        }
    }
    
    private void fireTaskAdded(TaskLogElement element) {
        ITaskLogListener[] listeners = getListeners();
        
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].taskAdded(element);
        }
    }
    
    private void fireTaskRemoved(TaskLogElement element) {
        ITaskLogListener[] listeners = getListeners();
        
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].taskRemoved(element);
        }
    }
    
    private void fireTaskUpdated(TaskLogElement element) {
        ITaskLogListener[] listeners = getListeners();
        
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].taskUpdated(element);
        }
    }

    public IConnectionListener getConnectionListener() {
        return _connectionListener;
    }
    
    /**
     * Flattens the log in list order, putting each task entry before its own APDUs. With two tasks
     * holding two and one APDUs, TasksApdus yields five elements (T1, A, A, T2, A), Apdus yields
     * three, and None yields an empty array.
     */
    public LogElement[] getElements(LogContent content) {
        List elements = new ArrayList();

        for (Iterator iterator = _tasks.iterator(); iterator.hasNext();) {
            TaskLogElement element = (TaskLogElement) iterator.next();

            if (content.tasks()) {
                elements.add(element);
            }
            if (content.apdus()) {
                ApduLogElement[] apdus = element.getApdus();
                
                for (int i = 0; i < apdus.length; i++) {
                    elements.add(apdus[i]);
                }
            }
        }
        return (LogElement[]) elements.toArray(new LogElement[elements.size()]);
    }
    
    public TaskLogElement getLastTask() {
        return _tasks.isEmpty() ? null : (TaskLogElement) _tasks.getLast();
    }
    
    private ITaskLogListener[] getListeners() {
        return (ITaskLogListener[]) _listeners.toArray(new ITaskLogListener[_listeners.size()]);
    }
 
    /**
     * Builds the schema once from the common types and TaskLog.xsd, then caches it; if either part
     * fails to load, the builder is cleared and the exception rethrown, leaving the cache null so
     * the next call tries again.
     */
    private XmlSchema getSchema() throws XmlLoadException {
        if (_schema == null) {
            XmlSchemaBuilder builder = new XmlSchemaBuilder();

            try {
                builder.add(OffcardConfig.class, "CommonTypes.xsd");
                builder.add(TaskLog.class, SchemaFilename);
            }
            catch (XmlLoadException e) {
                builder.clear();
                throw e;
            }
            _schema = builder.createSchema();
        }
        return _schema;
    }
    
    public TaskLogElement[] getTasks() {
        return (TaskLogElement[]) _tasks.toArray(new TaskLogElement[_tasks.size()]);
    }
    
    public boolean isEnabled() {
        return _isEnabled;
    }
    
    /**
     * Replaces the whole list with the entries of a saved XML log. The current entries are cleared
     * only after the document has loaded, so a load exception from that step leaves them in place;
     * removals are not reported one by one, only through the final modelChanged.
     */
    public void load(String name) throws XmlLoadException {
        Document document = Util.Dom.loadDocument(name, getSchema());
        Element[] elements = Util.Dom.getChildElements(document.getDocumentElement());
        
        _tasks.clear();
        // only the newest entries up to the high watermark are kept
        for (int i = elements.length > _highWatermark ? elements.length - _highWatermark : 0; i < elements.length; i++) {
            _tasks.add(new TaskLogElement(elements[i]));
        }
        fireModelChanged();
    }
    
    public boolean removeTaskLogListener(ITaskLogListener listener) {
        return _listeners.remove(listener);
    }
    
    private void removeFirstTask() {
        fireTaskRemoved((TaskLogElement) _tasks.removeFirst());
    }
    
    /**
     * Writes a dated header and then each task's own text rendering for the given content and
     * alignment. An IOException can come only from opening the file, since PrintWriter records
     * later write errors instead of throwing them; the finally block closes the file either way.
     */
    public void saveTextLog(String name, LogContent content, int alignment) throws IOException {
        PrintWriter writer = null;

        try {
            File file = new File(name);
            
            writer = new PrintWriter(new FileWriter(file));
            writer.println("-------------------------------------------------------------------");
            writer.println(" Task Log, Date: " + new SimpleDateFormat("yyyy/MM/dd 'at' HH:mm:ss z").format(new Date()));
            writer.println("-------------------------------------------------------------------");
            for (Iterator iterator = _tasks.iterator(); iterator.hasNext();) {
                TaskLogElement element = (TaskLogElement) iterator.next();
    
                writer.print(element.toString(content, alignment));
            }
            writer.flush();
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Builds a TaskLog root in the TaskFile namespace whose xsi:schemaLocation names
     * SchemaFilename, stamps it with the current date, and lets each task entry append its own
     * XML. An XmlSaveException passes through unchanged, and any other exception is wrapped in
     * one.
     */
    public void saveXmlLog(String name) throws XmlSaveException {
        try {
            Document document = Util.Dom.createDocument();
            Element root = document.createElement("Helper");
            
            root = Util.Dom.createElementNs(root, TaskFile.NamespaceUri, "", "TaskLog");
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", TaskFile.NamespaceUri);
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation", TaskFile.NamespaceUri + " " + SchemaFilename);
            document.appendChild(root);
            root.setAttribute("Date", new SimpleDateFormat("yyyy/MM/dd 'at' HH:mm:ss z").format(new Date()));
            for (Iterator iterator = _tasks.iterator(); iterator.hasNext();) {
                TaskLogElement element = (TaskLogElement) iterator.next();

                element.saveXml(root, TaskFile.NamespaceUri, TaskFile.Prefix, null);
            }
            Util.Dom.saveDocument(document, name);
        }
        catch (XmlSaveException e) {
            throw e;
        }
        catch (Exception e) {
            throw new XmlSaveException(this, e);
        }
    }

    /**
     * The new limit applies at once to the existing entries. For example, with 30 entries, a
     * watermark of 25 gives a delta of 5 and five taskRemoved events, while a watermark of 15
     * gives a delta of 15 and triggers the silent branch. A delta of zero or less removes nothing.
     */
    public void setHighWatermark(int highWatermark) {
        int delta;
        
        _highWatermark = highWatermark;
        delta = _tasks.size() - highWatermark;
        if (delta > 10) {
            // many removals: drop silently and notify the listeners once
            for (int i = 0; i < delta; i++) {
                _tasks.removeFirst();
            }
            fireModelChanged();
        }
        else if (delta > 0) {
            for (int i = 0; i < delta; i++) {
                removeFirstTask();
            }
        }
    }

    /**
     * Keeps the channel and environment of the current connection so that released() unsubscribes
     * from the same objects it subscribed to.
     */
    private class ConnectionListener implements IConnectionListener
    {
        private ICardChannel _channel;
        private GpEnvironment _open;
        
        @Override
        public void connected(IChannel channel) {
            // Cleared first so that a channel which is not a card channel leaves no stale
            // reference; the connect task is then named after the channel's configuration, or
            // given an empty name.
            _channel = null;
            if (channel instanceof ICardChannel) {
                _channel = (ICardChannel) channel;
                _channel.addApduListener(TaskLog.this._apduListener);
            }
            // The APDU listener is attached even when logging is disabled; its handlers check the
            // flag themselves.
            if (TaskLog.this._isEnabled) {
                TaskLog.this.addTask(new ConnectCardTask(_channel != null ? _channel.getChannelConfig().getName() : ""));
            }
        }

        @Override
        public void established(GpEnvironment open) {
            _open = open;
            _open.addTaskListener(TaskLog.this._taskListener);
        }

        @Override
        public void released() {
            if (_open != null) {
                _open.removeTaskListener(TaskLog.this._taskListener);
            }
            if (_channel != null) {
                _channel.removeApduListener(TaskLog.this._apduListener);
            }
        }
        
    }

    /**
     * taskExecuting appends the task and stamps the start time; taskExecuted and taskFailed fill
     * in the newest entry, which is that task only if nothing else was appended in between.
     */
    private class TaskListener implements ITaskListener
    {
        private long _startTime;
        
        @Override
        public void taskExecuted(TaskEvent event) {
            if (TaskLog.this._isEnabled) {
                TaskLogElement last = getLastTask();
                
                if (last != null) {
                    // The entry's result is the task's own detailed rendering after execution, and
                    // its duration runs from the start time set in taskExecuting.
                    last.setResult(event.getTask().toString(true));
                    last.setDuration(System.currentTimeMillis() - _startTime);
                    TaskLog.this.fireTaskUpdated(last);
                }
            }
        }

        @Override
        public void taskExecuting(TaskEvent event) {
            if (TaskLog.this._isEnabled) {
                _startTime = System.currentTimeMillis();
                TaskLog.this.addTask(event.getTask());
            }
        }
        
        @Override
        public void taskFailed(TaskEvent event) {
            if (TaskLog.this._isEnabled) {
                TaskLogElement last = getLastTask();
                
                if (last != null) {
                    last.setDuration(System.currentTimeMillis() - _startTime);
                    last.setError(Util.assign(event.getException().getMessage(), "Task failed"));
                    TaskLog.this.fireTaskUpdated(last);
                }
            }
        }
    }

    /**
     * Attaches APDUs to the newest task entry and drops them while the log is empty. A sent
     * command stamps the start time, and the next response's duration is measured from it: a
     * command sent at 1000 ms and answered at 1042 ms records 42.
     */
    private class ApduListener implements IApduListener
    {
        private long _startTime;
        
        @Override
        public void apduReceived(ApduEvent data) {
            if (TaskLog.this._isEnabled) {
                TaskLogElement last = getLastTask();
                
                if (last != null) {
                    ResponseApduLogElement apdu = new ResponseApduLogElement(data.getApdu(), last);
                    
                    apdu.setDuration(System.currentTimeMillis() - _startTime);
                    last.addApdu(apdu);
                    TaskLog.this.fireApduAdded(apdu);
                }
            }
        }

        @Override
        public void apduSent(ApduEvent data) {
            if (TaskLog.this._isEnabled) {
                TaskLogElement last = getLastTask();
                
                if (last != null) {
                    CommandApduLogElement apdu = new CommandApduLogElement(data.getApdu(), last);
                    
                    last.addApdu(apdu);
                    _startTime = System.currentTimeMillis();
                    TaskLog.this.fireApduAdded(apdu);
                }
            }
        }
    }
}
