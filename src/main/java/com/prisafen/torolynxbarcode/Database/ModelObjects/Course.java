/*
 * Model row for a course, holding its course ID and system unique ID; getJsonKeys pairs field
 * names with capitalized JSON keys.
 */
package com.prisafen.torolynxbarcode.Database.ModelObjects;

import com.bitsuites.database.modelobjects.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class Course extends ModelObject {

    public long courseID = 0;
    public long systemUniqueID = 0;

    @Override
    public ModelObject createInstance() {return newInstance();}

    public Course newInstance() {return new Course();}
    @Override
    public List<String> getJsonKeys(String propertyName) {
        List<String> keys = new ArrayList<String>();
        // Each known name gets exactly one key, and any other name gets an empty list.
        if (propertyName.equals("courseID")) {
            keys.add("CourseID");
        }
        else if (propertyName.equals("systemUniqueID")) {
            keys.add("SystemUniqueID");
        }
        else if (propertyName.equals("courseName")) {
            keys.add("CourseName");
        }

        return keys;
    }
}
