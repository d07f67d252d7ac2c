/*
 * Model row for a group that is linked to a course through courseID. getTableName stores it under
 * "GroupTable", and getJsonKeys maps only groupID and groupNum, so courseID gets no JSON key.
 */
package com.prisafen.torolynxbarcode.Database.ModelObjects;

import com.bitsuites.database.modelobjects.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class Group extends ModelObject {

    public long groupID = 0;
    public long courseID = 0;
    public int groupNum = 0;

    @Override
    public ModelObject createInstance() {return newInstance();}

    @Override
    public String getTableName() {return "GroupTable";}
    public Group newInstance() {return new Group();}
    @Override
    public List<String> getJsonKeys(String propertyName) {

        List<String> keys = new ArrayList<String>();
        if (propertyName.equals("groupID")) {
            keys.add("GroupID");
        }
        else if (propertyName.equals("groupNum")) {
            keys.add("GroupNum");
        }

        return keys;
    }
}
