/*
 * Holds the app's remotes in insertion order and finds them by id, name or sku. Each lookup is a
 * linear scan that returns the first match, or null when nothing matches. getLockedRemotes keeps
 * the remotes whose isUnlocked result for the given app is false.
 */
package com.selsator.remoteinput.remote;

import com.selsator.remoteinput.MobileApp;

import java.util.ArrayList;

public class Remotes {

    private ArrayList<Remote> remotesList = new ArrayList<Remote>();

    public Remotes() {

    }

    public void addRemote(Remote remote) {
        remotesList.add(remote);
    }

    public ArrayList<Remote> getLockedRemotes(MobileApp app) {
        ArrayList<Remote> lockedRemotes = new ArrayList<Remote>();
        for (Remote remote : remotesList) {
            if (!remote.isUnlocked(app)) {
                lockedRemotes.add(remote);
            }
        }
        return lockedRemotes;
    }

    public Remote getRemoteById(int id) {
        for (Remote remote : remotesList) {
            if (remote.getId() == id) {
                return remote;
            }
        }
        return null;
    }

    public Remote getRemoteByName(String name) {
        for (Remote remote : remotesList) {
            // Every remote needs a non-null name, because equals is called on it; a null argument
            // never matches.
            if (remote.getName().equals(name)) {
                return remote;
            }
        }
        return null;
    }

    public Remote getRemoteBySku(String sku) {
        for (Remote remote : remotesList) {
            // Remotes without a sku are skipped, so a null sku argument matches nothing.
            if (remote.getSku() != null && remote.getSku().equals(sku)) {
                return remote;
            }
        }
        return null;
    }

    public ArrayList<Remote> getRemotesList() {
        // Returns the stored list itself, so any change a caller makes acts on this collection.
        return remotesList;
    }

    public void setRemotesList(ArrayList<Remote> remotesList) {
        this.remotesList = remotesList;
    }
}
