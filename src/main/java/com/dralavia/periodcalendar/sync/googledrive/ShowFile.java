/*
 * Serializable holder for one backup file, sent to GoogleDriveFileActivity in the list extra. It
 * carries the file's id, its description and its revisions, each a string map whose id entry the
 * activity returns as revisionId.
 */
package com.dralavia.periodcalendar.sync.googledrive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ShowFile implements Serializable {

    private String description;
    private ArrayList<HashMap<String, String>> revisions;
    private String id;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<HashMap<String, String>> getRevisions() {
        return revisions;
    }

    public void setRevisions(ArrayList<HashMap<String, String>> revisions) {
        this.revisions = revisions;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
