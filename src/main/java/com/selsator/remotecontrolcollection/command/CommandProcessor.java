/*
 * Keeps a list of commands without duplicates and runs a background loop that calls
 * processNextQueueItem until the queue is found empty. Two flags are shared between the caller and
 * the worker thread: shouldProcessQueue ends the loop, and isProcessingQueue reports whether the
 * loop is running.
 */
package com.selsator.remotecontrolcollection.command;

import java.util.ArrayList;
import java.util.List;

public class CommandProcessor {

    public static final int MAX_QUEUE_ITEMS = 25;

    /**
     * Duplicates are found with contains, which for Command means the same object, since Command
     * does not override equals.
     */
    List<Command> commandsQueue = new ArrayList<Command>();
    Boolean isProcessingQueue = false;
    Boolean shouldProcessQueue = false;

    public CommandProcessor() {

    }

    public void addCommand(Command command) {
        if (command != null) {
            if (!commandsQueue.contains(command)) {
                commandsQueue.add(command);
            }
        }
    }

    public void removeCommand(Command command) {
        commandsQueue.remove(command);
    }

    public void processQueue() {
        isProcessingQueue = true;
        shouldProcessQueue = true;

        new Thread() {
            @Override
            public void run() {
                processQueueThread();
            }
        }.start();
    }

    private void processQueueThread() {
        try {
            do {
                processNextQueueItem();
            } while (shouldProcessQueue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        isProcessingQueue = false;
    }

    private void processNextQueueItem() {
        if (commandsQueue.size() == 0) {
            shouldProcessQueue = false;
        }
    }

}
