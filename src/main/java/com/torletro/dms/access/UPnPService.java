/*
 * Base for UPnP services that answers SOAP actions by reflection and sends GENA events.
 * executeAction looks up a public method named after the action on the runtime class, invokes it
 * with the request's ArgumentList and posts its ActionResponse as a SOAP reply or an error status.
 * For eventing, a subclass queues changed StateVariables with addPendingChange and then calls
 * notifyPropertyChange. That call schedules a NotifyTask on timer no sooner than notifyIntervalMs
 * after the last send, and the task runs sendNotifyNow, which copies and clears the queue and
 * sends one NOTIFY to each subscriber. The UI bridge and controller are static, so all services
 * share the ones passed to the latest constructor.
 */
package com.torletro.dms.access;

import com.torletro.dms.json.JsonException;
import com.torletro.dms.json.JsonObject;
import com.torletro.dms.spark.core.Argument;
import com.torletro.dms.spark.core.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.StateVariableList;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.control.SoapResponse;
import com.torletro.dms.spark.upnp.event.NotifyRequest;
import com.torletro.dms.spark.upnp.event.Subscriber;
import com.torletro.dms.spark.upnp.event.SubscriberList;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.XmlUtil;
import com.torletro.dms.spark.xml.XmlNode;
import com.torletro.jsbridge.JsBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;

/**
 * @class UPnPService
 * 
 * Base class of UPnP services. Actions are dispatched by name to methods of
 * the subclass, and property changes are sent to the subscribers as events.
 */

public class UPnPService
{

    /**
     * Static, so each constructor overwrites it for every service; dispatchCallback sends UI
     * callbacks through it.
     */
    protected static JsBridge uiInterface = null;

    protected static MediaServer controller = null;

    /**
     * Used as the xmlns of the Event element in LastChange bodies.
     */
    protected String xmlNamespace;

    /**
     * The full set of variables, sent to a single subscriber by notifyAllStateVariables.
     */
    protected StateVariableList stateVariables = new StateVariableList();

    /**
     * Changes waiting for the next NOTIFY, at most one entry per variable name; emptied whenever a
     * batch is taken or there are no subscribers.
     */
    protected StateVariableList pendingChanges = new StateVariableList();

    protected SubscriberList subscribers = new SubscriberList();

    /**
     * Not created here; it must be assigned before notifyPropertyChange or stop is called.
     */
    protected java.util.Timer timer;

    /**
     * Minimum gap between two NOTIFY batches; with 0 a batch is scheduled without delay.
     */
    protected long notifyIntervalMs = 0;

    protected long lastNotifyTime = 0;

    /**
     * Non-null while a send is scheduled; NotifyTask resets it after sending, so changes arriving
     * in between join that batch instead of scheduling another.
     */
    NotifyTask notifyTask = null;

    /**
     * When true, events carry one LastChange variable holding an escaped Event document; otherwise
     * each variable is its own property.
     */
    protected boolean useLastChange = false;

    protected String defaultValue = "";

    public UPnPService(JsBridge _uiInterface, MediaServer _controller)
    {
        uiInterface = _uiInterface;
        controller = _controller;
    }

    public void stop()
    {
        // cancel stops any scheduled task from running, purge drops cancelled tasks from the
        // queue, and the reference is then cleared.
        timer.cancel();
        timer.purge();
        timer = null;
    }

    public void executeAction(ActionRequest action)
    {
        ActionResponse response = null;
        Method method = null;
        String name = action.getActionName();
        String urn = action.getServiceType();
        ArgumentList input = action.getArguments();
        try {
            // getMethod finds only public methods, and the parameter type must equal the runtime
            // class of the argument list, so an action "Browse" resolves to a public Browse method
            // taking that class. A name with no such method gets 401.
            method = this.getClass().getMethod(name, input.getClass()); 
        } catch(SecurityException e) {
            Logger.warn("Service", "[executeAction] Security exception: " + name);
            sendUnauthorized(action);
            return;
        } catch (NoSuchMethodException e) {
            Logger.warn("Service", "[executeAction] No action: " + name);
            sendUnauthorized(action);
            return;
        }
        // Rejects methods declared outside the UPnPService hierarchy or not returning
        // ActionResponse, answering 401 as for an unknown name.
        if (!isActionMethod(method)) {
            Logger.warn("Service", "[executeAction] No action: " + name);
            sendUnauthorized(action);
            return;
        }
        if (method != null) {
            try {
                // An exception thrown inside the action arrives as InvocationTargetException; each
                // failure caught here leaves response null, which is answered with 501.
                response = (ActionResponse)method.invoke(this, input);
            } catch (IllegalArgumentException e) {
                Logger.warn("Service", "[executeAction] IllegalArgumentException: " + name);
                response = null;
            } catch (IllegalAccessException e) {
                Logger.warn("Service", "[executeAction] IllegalAccessException: " + name);
                response = null;
            } catch (InvocationTargetException e) {
                Logger.warn("Service", "[executeAction] InvocationTargetException: " + name);
                response = null;
            }
        }
        if (response != null) {
            // A status other than 200 is sent as an error with the action's message; 200 wraps
            // outArgs in a SOAP reply under the action name and service type.
            if (response.status != 200)
                sendError(action, response.status, response.statusMsg);
            else {
                SoapResponse a = new SoapResponse();
                a.setResponse(name, urn, response.outArgs);
                action.post(a);
            }
        } else
            sendError(action, 501, "");
    }

    private boolean isActionMethod(Method method)
    {
        return method != null
                && UPnPService.class.isAssignableFrom(method.getDeclaringClass())
                && ActionResponse.class.isAssignableFrom(method.getReturnType());
    }

    protected static void sendError(ActionRequest action, int error, String descr)
    {
        SoapResponse a = new SoapResponse();
        // With an empty description only the status code is set, as for the 501 sent by
        // executeAction; otherwise an error carrying both code and text is built.
        if (descr.length() > 0)
            a.setError(error, descr);
        else
            a.setStatusCode(error);
        action.post(a);
    }

    protected static void sendUnauthorized(ActionRequest action)
    {
        SoapResponse a = new SoapResponse();
        a.setStatusCode(401);
        action.post(a);
    }

    protected static boolean fireCallback(String action, ArgumentList outputList)
    {
        return dispatchCallback(action, outputList);
    }
    
    /**
     * Convert from UPnP output list to JavaScript bridge input format and
     * dispatch to UI.
     * 
     * @param action
     *            Action name
     * @param outputList
     *            UPnP output list
     * @return true if this action is successfully dispatched, and false
     *         otherwise
     */
    static boolean dispatchCallback(String action, ArgumentList outputList)
    {
        // Each output argument becomes a JSON property from its name to its value-node text; any
        // JsonException ends the loop, nothing reaches the UI and false is returned.
        JsonObject param = new JsonObject();
        for (int i = 0; i < outputList.size(); i++) {
            Argument output = outputList.getArgument(i);
            try {
                param.put(output.getName(), output.getValueNode().value);
            } catch (JsonException e) {
                Logger.warn("Service","[actionCallback] action = " + action + " JSONException: " + e.getMessage());
                return false;
            }
        }
        // The page function receives two strings: the action name and the JSON text of the
        // outputs.
        String[] arguments = { action, param.toString() };
        uiInterface.AddJSFunction(
                "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI",
                arguments
        );
        return true;
    }

    public void addSubscriber(Subscriber subscriber)
    {
        subscribers.add(subscriber);
    }

    public Subscriber getSubscriber(String SID)
    {
        // Linear search by SID that skips null entries and null SIDs; an unknown SID is logged and
        // yields null.
        for (int i = 0; i < subscribers.size(); ++i) {
            Subscriber t = subscribers.getSubscriber(i);
            if (t != null && t.sid != null && t.sid.equals(SID))
                return t;
        }
        Logger.warn("Service", "[getSubscriber] Cannot get subscriber: " + SID);
        return null;
    }

    public void removeSubscriber(Subscriber subscriber)
    {
        subscribers.remove(subscriber);
    }

    protected final void addPendingChange(StateVariable newPendingchange)
    {
        // If a variable with the same name is already queued, the new entry is dropped and the
        // queued one is what gets sent.
        for (int i = 0; i < pendingChanges.size(); i++) {
            StateVariable a = pendingChanges.get(i);
            if (a.name.equals(newPendingchange.name))
                return;
        }

        pendingChanges.add(newPendingchange);
    }

    public void notifyAllStateVariables(Subscriber subscriber)
    {
        // Sends the whole state, not just pending changes, to the one subscriber given.
        if (useLastChange) {
            String newxml = buildLastChangeXml(stateVariables, xmlNamespace);
            sendLastChangeEvent(subscriber, "LastChange", newxml);
        }
        else {
            sendEventBody(subscriber, stateVariables);
        }
    }

    public void notifyPropertyChange()
    {
        // With nobody subscribed, queued changes are discarded instead of being kept for later
        // subscribers.
        if (subscribers.size() == 0) {
            Logger.warn("Service", "[notifyPropertyChange] No subscribers.");
            pendingChanges.removeAllElements();
        }
        else if (notifyTask == null) {
            long now = System.currentTimeMillis();
            long diff = now - lastNotifyTime;
            // Keeps batches at least notifyIntervalMs apart: with an interval of 2000 and the last
            // send 500 ms ago, diff is 500 and the task waits 1500 ms; with diff 2500 it runs at
            // once.
            long delay = (diff >= notifyIntervalMs) ? 0
                    : notifyIntervalMs - diff;
            timer.purge();
            notifyTask = new NotifyTask(this);
            timer.schedule(notifyTask, delay);
        }
    }

    protected final void sendNotifyNow()
    {
        if (subscribers.size() == 0) {
            Logger.warn("Service", "[sendNotifyNow] No subscribers.");
            pendingChanges.removeAllElements();
            return;
        }

        if (pendingChanges.size() == 0) {
            Logger.warn("Service", "[sendNotifyNow] No property change.");
            return;
        }

        // Copying and clearing the queue first lets changes added during sending go into the next
        // batch.
        StateVariableList changes = (StateVariableList)pendingChanges.clone();
        pendingChanges.removeAllElements();

        if (useLastChange) {
            String newxml = buildLastChangeXml(changes, xmlNamespace);
            // The send time is recorded before the NOTIFYs go out, and notifyPropertyChange
            // measures the interval from this value.
            lastNotifyTime = System.currentTimeMillis();
            // Runs from the end, because expired subscribers are removed while this loop runs.
            for (int i = subscribers.size() - 1; i >= 0; i--) {
                Subscriber subscriber = subscribers.getSubscriber(i);
                sendLastChangeEvent(subscriber, "LastChange", newxml);
            }
        }
        else {
            lastNotifyTime = System.currentTimeMillis();
            // Also runs backwards, since sendEventBody can remove expired subscribers.
            for (int i = subscribers.size() - 1; i >= 0; i--) {
                Subscriber subscriber = subscribers.getSubscriber(i);
                sendEventBody(subscriber, changes);
            }
        }
    }

    /**
     * Wraps one variable, normally LastChange, in a single e:property of a GENA propertyset. An
     * expired subscriber is removed and nothing is sent to it. Sends to one subscriber hold its
     * lock, so each NOTIFY's SEQ is read after the previous one has been marked.
     */
    private boolean sendLastChangeEvent(Subscriber subscriber, String var, String value)
    {
        boolean isSuccess = false;
        if (subscriber.isExpired()) {
            removeSubscriber(subscriber);
        }
        else synchronized (subscriber) {
            String host = subscriber.deliveryHost;
            int port = subscriber.deliveryPort;
            NotifyRequest request = new NotifyRequest();
            String SID = subscriber.sid;
            long TIMEOUT = subscriber.timeout;
            String hostAddress = subscriber.deliveryHost;
            String deliveryURL = subscriber.deliveryPath;
            int deliveryPort = subscriber.deliveryPort;
            request.method = "NOTIFY";
            request.uri = deliveryURL;
            request.setHost(hostAddress, deliveryPort);
            request.setHeader("NT", "upnp:event");
            request.setHeader("NTS", "upnp:propchange");
            request.setSid(SID);
            request.setTimeout(TIMEOUT);
            // SEQ comes from the subscriber's notify count, and markNotified runs only after a
            // successful send.
            request.setHeader("SEQ", Long.toString(subscriber.getNotifyCount()));
            request.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
            XmlNode propertyset = new XmlNode("e", "propertyset");
            propertyset.setNamespace("e", "urn:schemas-upnp-org:event-1-0");
            XmlNode property = new XmlNode("e", "property");
            propertyset.addNode(property);
            XmlNode changedVar = new XmlNode(var);
            changedVar.value = value;
            property.addNode(changedVar);
            request.setContent(propertyset);
            if (request.send(host, port).isSuccessful()) {
                subscriber.markNotified();
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * Builds one e:property per changed variable instead of a single LastChange wrapper, with
     * expiry, locking and SEQ handling as in sendLastChangeEvent. The parameter shadows the field,
     * so the copy passed in is sent, not the live queue.
     */
    private boolean sendEventBody(Subscriber subscriber, StateVariableList pendingChanges)
    {
        boolean isSuccess = false;
        if (subscriber.isExpired()) {
            removeSubscriber(subscriber);
        }
        else synchronized (subscriber) {
            String host = subscriber.deliveryHost;
            int port = subscriber.deliveryPort;
            NotifyRequest request = new NotifyRequest();
            String SID = subscriber.sid;
            long TIMEOUT = subscriber.timeout;
            String hostAddress = subscriber.deliveryHost;
            String deliveryURL = subscriber.deliveryPath;
            int deliveryPort = subscriber.deliveryPort;
            request.method = "NOTIFY";
            request.uri = deliveryURL;
            request.setHost(hostAddress, deliveryPort);
            request.setHeader("NT", "upnp:event");
            request.setHeader("NTS", "upnp:propchange");
            request.setSid(SID);
            request.setTimeout(TIMEOUT);
            request.setHeader("SEQ", Long.toString(subscriber.getNotifyCount()));
            request.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
            XmlNode propertyset = new XmlNode("e", "propertyset");
            propertyset.setNamespace("e", "urn:schemas-upnp-org:event-1-0");
            for (int i = 0; i < pendingChanges.size(); i++) {
                XmlNode property = new XmlNode("e", "property");
                propertyset.addNode(property);
                StateVariable pending = pendingChanges.get(i);
                XmlNode changedVar = new XmlNode(pending.name);
                // The element text is the variable's value-node text, taken from its argument.
                changedVar.value = pending.argument.getValueNode().value;
                property.addNode(changedVar);
            }

            request.setContent(propertyset);

            if (request.send(host, port).isSuccessful()) {
                subscriber.markNotified();
                isSuccess = true;
            }

        }
        return isSuccess;
    }

    /**
     * Builds an Event with the given namespace and one InstanceID with val 0, adding a child per
     * variable whose val attribute holds the XmlUtil-escaped value. The whole Event text is then
     * escaped again, so it can be carried as the text of a LastChange element.
     */
    private static String buildLastChangeXml(StateVariableList pendingChanges, String xmlnsUrl)
    {
        StringBuilder lastChangeXml = new StringBuilder();
        XmlNode event = new XmlNode("Event");
        event.setAttribute("xmlns", xmlnsUrl);
        XmlNode instanceId = new XmlNode("InstanceID");
        instanceId.setAttribute("val", "0");
        event.addNode(instanceId);
        for (int i = 0; i < pendingChanges.size(); ++i) {
            StateVariable pending = pendingChanges.get(i);
            XmlNode changedVar = new XmlNode(pending.name);
            StringBuilder escaped = new StringBuilder(pending.argument.getValueNode().value);
            escaped = XmlUtil.escape(escaped);
            changedVar.setAttribute("val", escaped.toString());
            instanceId.addNode(changedVar);
        }
        StringBuilder eventXml = new StringBuilder(event.toString());
        eventXml = XmlUtil.escape(eventXml);
        lastChangeXml.append(eventXml);
        return lastChangeXml.toString();
    }

}
