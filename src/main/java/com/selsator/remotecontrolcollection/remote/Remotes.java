/*
 * Holds Remote objects in insertion order in one ArrayList and answers lookups by scanning it
 * linearly. Each single-result lookup returns the first match and null when nothing matches. Lock
 * state is not stored here; getLockedRemotes asks each remote, passing the app.
 */
package com.selsator.remotecontrolcollection.remote;

import com.selsator.remotecontrolcollection.MobileApp;

import java.util.ArrayList;

public class Remotes {

    private ArrayList<Remote> remotesList = new ArrayList<>();

    public Remotes() {

    }

    public void addRemote(Remote remote){
        this.remotesList.add(remote);
    }

    /**
     * Builds a new list that keeps the original order; it is empty when every remote is unlocked.
     */
    public ArrayList<Remote> getLockedRemotes(MobileApp context){
        ArrayList<Remote> remotesFiltered = new ArrayList<>();
        for (Remote remote: this.remotesList) {
            if (!remote.isUnlocked(context)){
                remotesFiltered.add(remote);
            }
        }
        return remotesFiltered;
    }

    /**
     * With duplicate ids, the earliest added remote wins.
     */
    public Remote getRemoteById(int id){
        Remote remoteFiltered = null;
        for (Remote remote: this.remotesList) {
            if (remote.getId() == id){
                remoteFiltered = remote;
                break;
            }
        }
        return remoteFiltered;
    }

    public Remote getRemoteByName(String name){
        Remote remoteFiltered = null;
        for (Remote remote: this.remotesList) {
            // A null name argument matches nothing, because equals(null) is false.
            if (remote.getName().equals(name)){
                remoteFiltered = remote;
                break;
            }
        }
        return remoteFiltered;
    }

    public Remote getRemoteBySku(String sku){
        Remote remoteFiltered = null;
        for (Remote remote: this.remotesList) {
            // Remotes without an sku are skipped, so a null sku argument never matches.
            if (remote.getSku() != null && remote.getSku().equals(sku)){
                remoteFiltered = remote;
                break;
            }
        }
        return remoteFiltered;
    }

    /**
     * Returns the backing list itself, so a caller's changes alter this collection.
     */
    public ArrayList<Remote> getRemotesList() {
        return remotesList;
    }

    public void setRemotesList(ArrayList<Remote> remotesList) {
        this.remotesList = remotesList;
    }
}
