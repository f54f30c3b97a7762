/*
 * Turns an update-check XML response into an UpdateInfo by walking the pull parser's events and
 * copying the text of each recognised element into the matching field. Element names are matched
 * at any depth; unknown elements are skipped, and a repeated element overwrites the earlier value.
 * Fields whose elements are missing stay null, and any parse failure, including a null input
 * string, makes parse return null.
 */
package net.belrerix.pki.keyx.http;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.belrerix.pki.encoding.Hex;

import org.xmlpull.v1.XmlPullParser;

public class UpdateInfo {
    /**
     * responseCode is filled from the responsesCode element and message from msg; fileSize,
     * publishDate, algorithm and errorMsg are set by parse but have no getters here.
     */
    String responseCode, version,url,fileSize,publishDate,hashValue,algorithm,description,errorMsg,message;

    public static UpdateInfo parse(String versionXml) {
        XmlPullParser pullParser = Xml.newPullParser();
        InputStream inputStream = null;
        try{
            UpdateInfo updateInfo = new UpdateInfo();
            // The string is encoded as UTF-8 bytes and the parser is told the same encoding, so
            // non-ASCII text comes back unchanged.
            inputStream =  new ByteArrayInputStream(versionXml.getBytes("UTF-8"));
            pullParser.setInput(inputStream,"UTF-8");

            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the next() at the bottom of the loop continues after the element; if
                        // a recognised element has child elements, nextText throws and parse
                        // returns null.
                        String nodeName = pullParser.getName();
                        if ("responsesCode".equals(nodeName)) {
                            updateInfo.responseCode = pullParser.nextText();
                        } else if ("version".equals(nodeName)) {
                            updateInfo.version = pullParser.nextText();
                        } else if ("url".equals(nodeName)) {
                            updateInfo.url= pullParser.nextText();
                        }  else if ("fileSize".equals(nodeName)) {
                            updateInfo.fileSize= pullParser.nextText();
                        }else if ("publishDate".equals(nodeName)) {
                            updateInfo.publishDate= pullParser.nextText();
                        }  else if ("hashValue".equals(nodeName)) {
                            updateInfo.hashValue= pullParser.nextText();
                        } else if ("algorithm".equals(nodeName)) {
                            updateInfo.algorithm= pullParser.nextText();
                        }  else if ("description".equals(nodeName)) {
                            updateInfo.description= pullParser.nextText();
                            // description arrives hex-encoded and is replaced by its UTF-8 text,
                            // so 4869 becomes Hi; if decoding fails, the raw hex string is kept.
                            try {
                                updateInfo.description = new String(Hex.decode(updateInfo.description),"UTF8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }  else if ("errorMsg".equals(nodeName)) {
                            updateInfo.errorMsg= pullParser.nextText();
                        } else if ("msg".equals(nodeName)) {
                            updateInfo.message= pullParser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                // Advances to the next event; the loop stops at END_DOCUMENT.
                eventType = pullParser.next();
            }
            return updateInfo;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally {
            // Runs on both the success and failure paths, so the stream is closed whether parse
            // returns an object or null.
            if(inputStream!=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getMessage() {
        return message;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getHashValue() {
        return hashValue;
    }

    public String getDescription() {
        return description;
    }

}
