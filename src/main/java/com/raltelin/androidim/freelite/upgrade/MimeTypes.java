/*
 * Maps file extensions to MIME types. The extension is taken from the last dot of a name, and that
 * dot is included.
 */
package com.raltelin.androidim.freelite.upgrade;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {

    private Map<String, String> mMimeTypes = new HashMap<String, String>();

    public MimeTypes() {
    }

    public void put(String type, String extension) {
        // Keys by extension, so a repeated extension replaces the earlier type. Keys need the
        // leading dot to match getExtension.
        mMimeTypes.put(extension, type);
    }

    public String getMimeType(String filename) {
        String extension = getExtension(filename);
        String mimetype = mMimeTypes.get(extension);
        return mimetype;
    }
    
    public String getExtension(String uri) {
    	String extension = null;
    	if(uri == null){
    		return null;
    	}
        // For example, "a/b.tar.gz" yields ".gz". A name with no dot yields "", so that name finds
        // a type only if "" was registered.
        int dot = uri.lastIndexOf(".");
        if (dot >= 0) {
            extension = uri.substring(dot);
        } else {
            // No extension.
            extension = "";
        }
        return extension;
    }
}
