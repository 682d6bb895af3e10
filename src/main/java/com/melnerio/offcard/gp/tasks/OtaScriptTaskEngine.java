/*
 * Runs the tasks of an OTA script against one script applet; the engine itself keeps no card
 * state. OtaScriptTask.getOtaScriptCommands builds that applet on a GpSecurityDomainChannel and
 * reads the recorded commands afterwards. Every task goes through execute, which passes the engine
 * back to the task so that its card calls reach the script applet. Session, connection, listener,
 * report and card-model members do nothing or return fixed values: null, false, true or an empty
 * string.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.components.GpApplet;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;

public class OtaScriptTaskEngine implements ITaskEngine {
    /**
     * Starts as Cache and stays there unless setCapDeserialization is called; getOtaScriptCommands
     * always calls it with the caller's mode before running any task.
     */
    private ITaskEngine.CapContentDeserialization _capContentDeserialization = ITaskEngine.CapContentDeserialization.Cache;
    private IGpApplet _applet;
    private GpKeyRepository _keyRepository;

    /**
     * The applet is the only target: getSelectedCardApplet returns it, and getChannel returns its
     * channel.
     */
    public OtaScriptTaskEngine(IGpApplet applet, GpKeyRepository keyRepository) {
        _applet = applet;
        _keyRepository = keyRepository;
    }

    public void addTaskListener(ITaskListener listener) {
    }

    public void closeHttpSession() {
    }

    public void closeOtaSession() {
    }

    public void disconnect(String reason) {
    }

    public void execute(ITask task) {
        try {
            if ((task instanceof SendApduTask)) {
                SendApduTask sendApduTask = (SendApduTask)task;

                // A command whose instruction byte is 192 (0xC0) is sent straight on the applet's
                // channel, and the method returns without calling the task's own execute.
                if (sendApduTask.getCommandApdu().getIns() == 192) {
                    ((GpApplet)getSelectedCardApplet()).getChannel().send(sendApduTask.getCommandApdu());
                    return;
                }
            }
            else if ((task instanceof SendBytesTask)) {
                SendBytesTask sendBytesTask = (SendBytesTask)task;

                // Byte 1 of the raw command is the instruction byte of an APDU header, so the same
                // 192 rule applies to bytes given without a CommandApdu.
                if (sendBytesTask.getCommand().get(1) == 192) {
                    ((GpApplet)getSelectedCardApplet()).getChannel().send(sendBytesTask.getCommand());
                    return;
                }
            }
            // Every other task, including non-192 APDUs, runs with this engine as its engine.
            task.execute(this);
        }
        catch (CardException e) {
            // The recording channel gives no real answers, so a task that checks its response
            // fails after its command has been recorded.
        }
        catch (Exception e) {
            // Unchecked exceptions pass through unchanged; checked ones are wrapped, because
            // execute declares none.
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            throw new RuntimeException(e);
        }
    }

    public String generateReport(String remarks) {
        return "";
    }

    public String generateReport(String remarks, String signature) {
        return "";
    }

    public ITaskEngine.CapContentDeserialization getCapDeserialization() {
        return this._capContentDeserialization;
    }

    /**
     * Null here and from the getters below means callers get no card type, OTA script
     * deserialization, property or recorder.
     */
    public GpCardType getCardType() {
        return null;
    }

    public IChannel getChannel() {
        return this._applet.getChannel();
    }

    public GpKeyRepository getKeyRepository() {
        return this._keyRepository;
    }

    public ITaskEngine.OtaScriptDeserialization getOtaScriptDeserialization() {
        return null;
    }

    public Object getProperty(String propertyName) {
        return null;
    }

    public ITaskRecorder getRecorder() {
        return null;
    }

    public IGpApplet getSelectedCardApplet() {
        return this._applet;
    }

    /**
     * Succeeds only when the script applet itself implements IGpIssuerSecurityDomain; otherwise a
     * TaskEngineException is thrown.
     */
    public IGpIssuerSecurityDomain getSelectedIssuerSecurityDomain() {
        IGpApplet applet = getSelectedCardApplet();

        if ((applet instanceof IGpIssuerSecurityDomain)) {
            return (IGpIssuerSecurityDomain)applet;
        }
        throw new TaskEngineException("Illegal state: issuer security domain not selected");
    }

    public IGpSecurityDomain getSelectedSecurityDomain() {
        IGpApplet applet = getSelectedCardApplet();

        if ((applet instanceof IGpSecurityDomain)) {
            return (IGpSecurityDomain)applet;
        }
        throw new TaskEngineException("Illegal state: no security domain selected");
    }

    /**
     * Always throws, whatever applet is loaded.
     */
    public IGpSecurityDomain getIssuerSecurityDomain() {
        throw new TaskEngineException("issuer security not available");
    }

    public boolean isHttpSessionOpen() {
        return false;
    }

    /**
     * No session is ever reported as open, while openHttpSession and openOtaSession return true
     * without storing their parameters.
     */
    public boolean isOtaSessionOpen() {
        return false;
    }

    public boolean openHttpSession(IHttpParameters parameters) {
        return true;
    }

    public boolean openOtaSession(OtaKeySet keySet, OtaParameters parameters) {
        return true;
    }

    public void reconnect(IChannel channel) {
    }

    public void removeAllTaskListeners() {
    }

    public void removeTaskListener(ITaskListener listener) {
    }

    /**
     * Reset and select do not reach the script applet; both return null.
     */
    public IResetInfo reset(String card) {
        return null;
    }

    public Bytes select(Aid aid, ICardComponent.Type type) {
        return null;
    }

    public void setCapDeserialization(ITaskEngine.CapContentDeserialization capDeserialization) {
        this._capContentDeserialization = capDeserialization;
    }

    /**
     * Card type, class byte, deserialization and property setters discard their values, so the
     * getters above never reflect them.
     */
    public void setCardType(GpCardType cardType) {
    }

    public void setDefaultOtaClassByte(int defaultOtaClassByte) {
    }

    public void setOtaScriptDeserialization(ITaskEngine.OtaScriptDeserialization otaScriptDeserialization) {
    }

    public void setProperty(String propertyName, Object value) {
    }

    /**
     * Card-model updates from tasks are dropped, so the script run leaves the engine's view of the
     * card unchanged.
     */
    public void updateAssociatedSecurityDomain(Aid applet, Aid securityDomain) {
    }

    public void updateCardApplet(ICardComponentProperties properties, ICardComponent.IStatusSubset status) {
    }

    public void updateCardComponent(ICardComponentProperties properties, ICardComponent.IStatusSubset status, Aid securityDomain) {
    }

    public void updateCardComponentProperties(ICardComponentProperties properties, ICardComponent.IStatusSubset status, Aid securityDomain) {
    }

    public void updateCardComponentProperties(ICardComponentProperties[] properties, ICardComponent.IStatusSubset status, Aid securityDomain) {
    }

    public void updateCardComponents(ICardComponentProperties[] properties, ICardComponent.IStatusSubset status, Aid securityDomain) {
    }

    public void updateDefaultSelected(Aid aid) {
    }

    public void updateDeletedComponents(Bytes[] aids) {
    }

    public void updateLifeCycleState(Aid aid, IGpLifeCycleState lifeCycleState) {
    }
}
