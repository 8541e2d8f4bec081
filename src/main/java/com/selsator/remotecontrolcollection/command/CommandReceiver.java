/*
 * Implementers get onCommandReceived for each incoming Command and onCommandSent when a send ends,
 * with a boxed Boolean outcome.
 */
package com.selsator.remotecontrolcollection.command;

/**
 * Callbacks for incoming commands and for finished sends. sendSuccessful carries the send outcome.
 */
public interface CommandReceiver {

    public boolean onCommandReceived(Command command);

    public void onCommandSent(Command command, Boolean sendSuccessful);

}
