/*
 * Keeps a list of commands, rejecting repeats, and runs a background loop over it. processQueue
 * sets both flags and starts a thread. That thread calls processNextQueueItem until
 * shouldProcessQueue is cleared, which happens only when the queue is empty. The thread then
 * resets isProcessingQueue.
 */
package com.selsator.remoteinput.command;

import java.util.ArrayList;
import java.util.List;

public class CommandProcessor {

    public final static int MAX_QUEUE_ITEMS = 25;

    List<Command> commandsQueue = new ArrayList<>();
    Boolean isProcessingQueue = false;
    Boolean shouldProcessQueue = false;

    public void addCommand(Command command){
        // Command does not override equals, so only the very same instance counts as a duplicate.
        if (command != null && !commandsQueue.contains(command)){
            commandsQueue.add(command);
        }
    }

    public void removeCommand(Command command){
        commandsQueue.remove(command);
    }

    public void processQueue(){
        isProcessingQueue = true;
        shouldProcessQueue = true;
        Thread queueThread = new Thread(){
            @Override
            public void run() {
                processQueueThread();
            }
        };
        queueThread.start();
    }

    /**
     * Keeps processing queue items until processing should stop
     */
    private void processQueueThread(){
        try {
            do {
                // The do-while runs at least once, so the empty check happens even when the queue
                // starts empty.
                processNextQueueItem();
            }
            while (shouldProcessQueue);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        isProcessingQueue = false;
    }

    /**
     * Stops processing once the queue is empty
     */
    private void processNextQueueItem(){
        // No more items in the queue
        if (commandsQueue.size() == 0){
            shouldProcessQueue = false;
            return;
        }
    }

}
