/*
 * Turns chunks of XMPP stream text into Stanza trees using a namespace-aware XmlPullParser, one
 * parser per instance. The public parse joins any unparsed tail kept from the previous call with
 * the new chunk, reads a stream header if one is present, and then builds each top-level element
 * through the recursive private parse. When the parser fails or the text ends inside an element,
 * the stanzas already built are returned and the unconsumed tail is kept in the buffer. Calls on
 * one instance must therefore be made in the order the data arrived.
 */
package com.raltelin.androidim.freelite.protocol.xmpp;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMPPParser {

    /**
     * Local element and attribute names. The namespace-aware parser reports tags without their
     * prefix, so these carry no "stream:" part.
     */
    public final static String iq          = "iq";
    public final static String query       = "query";
    public final static String identity    = "identity";
    public final static String item        = "item";
    public final static String group       = "group";
    public final static String type        = "type";
    public final static String value       = "value";
    public final static String auth        = "auth";
    public final static String error       = "error";
    public final static String presence    = "presence";
    public final static String show        = "show";
    public final static String status      = "status";
    public final static String from        = "from";
    public final static String to          = "to";
    public final static String id          = "id";
    public final static String jid         = "jid";
    public final static String subscription = "subscription";
    public final static String subscribe   = "subscribe";
    public final static String subscribed  = "subscribed";
    public final static String unsubscribe = "unsubscribe";
    public final static String unsubscribed = "unsubscribed";
    public final static String set         = "set";
    public final static String get         = "get";
    public final static String result      = "result";
    public final static String message     = "message";
    public final static String body        = "body";
    public final static String name        = "name";
    public final static String available   = "available";
    public final static String unavailable = "unavailable";
    public final static String stream      = "stream";
    public final static String action      = "action";
    public final static String category    = "category";
    public final static String ask         = "ask";
    public final static String allow       = "allow";
    public final static String deny        = "deny";
    public final static String order       = "order";
    public final static String response    = "response";
    public final static String starttls    = "starttls";
    public final static String proceed     = "proceed";
    public final static String failure     = "failure";
    public final static String success     = "success";
    public final static String challenge   = "challenge";
    public final static String features    = "features";

    /**
     * Root element that binds the stream prefix and default namespace. It is prepended to chunks
     * that use the prefix without the header, because a namespace-aware parser rejects an unbound
     * prefix.
     */
    private final static String streamStanza = "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>";

    private static XmlPullParserFactory factory;

    private final XmlPullParser xpp;
    /**
     * Unconsumed text from the last failed parse, carried into the next call.
     */
    private final StringBuffer buffer = new StringBuffer();
    private boolean log = false;

    static {
        factory = null;
        try {
            factory = XmlPullParserFactory.newInstance();
            // With namespace awareness, getName gives "features" for "stream:features", and
            // getNamespace gives the prefix's URI.
            factory.setNamespaceAware(true);
        } catch (Exception ee) {
        } // this catch is needed as the interface of the function declares an exception
    }

    private void log(String argString) {
        if (log)System.out.println( argString );
    }

    public XMPPParser() throws Exception {
        xpp = factory.newPullParser();
    }

    public ArrayList<Stanza> parse(String argData) {
        ArrayList<Stanza> stanzaList    = new ArrayList<Stanza>();
        boolean           exception     = false;
        String            datatoParse   = buffer.toString() + argData;

        // Data may arrive split across several calls, which makes the pull parser fail.
        // The leftover text from the previous call is kept in "buffer" and prepended to
        // the new data. If parsing fails, the stanzas that were recognised are skipped
        // and the remaining unparsed text is kept in the buffer for the next call.
        //
        // This assumes that the text will eventually be well-formed.
        //
        log( "datato parse-> " + datatoParse );
        // The buffer is refilled only when parsing fails, so a chunk that parses fully leaves
        // nothing behind.
        if( buffer.length() > 0 ) buffer.delete(0,buffer.length());
        try {
            // These tests look at argData alone, not at the buffered text. A chunk holding
            // "<stream:features>" but no header gets the synthetic root.
            if( ( argData.indexOf("<stream:") != -1 ) && ( argData.indexOf("<stream:stream") == -1 ) ) {
                String localDatatoParse = streamStanza+datatoParse;
                xpp.setInput(new StringReader(localDatatoParse));
                // Steps past the synthetic root's start tag. It is not added to the result, and
                // its offsets are not part of datatoParse.
                xpp.next();
            }
            else {
                xpp.setInput(new StringReader(datatoParse));
                if( argData.indexOf("<stream:") != -1 ) {
                    xpp.next();
                    // The header becomes its own stanza, marked empty because its end tag arrives
                    // only when the stream closes.
                    Stanza  s       = new Stanza("stream:stream",true);
                    int     count   = xpp.getAttributeCount();

                    for( int i=0; i < count; i++ ) {
                        s.addAttribute(xpp.getAttributeName(i),xpp.getAttributeValue(i));
                    }
                    stanzaList.add(s);
                }
            }
            // Without a header, this moves to the first stanza's start tag, which the loop then
            // handles.
            xpp.next();
            int     eventType = xpp.getEventType();

            while( eventType != XmlPullParser.END_DOCUMENT ) {
                if( eventType == XmlPullParser.START_TAG ) {
                    String s = xpp.getName();
                    Stanza stanza = parse(xpp,s);
                    // A null result means the text ended inside this element. It is not returned,
                    // and the recovery below runs.
                    if( stanza != null ) stanzaList.add(stanza); else { exception = true; log( "TAG INCOMPLETE " + s); }
                }
                eventType = xpp.next();
            }
        }
        catch( XmlPullParserException e ) {
            exception = true;
        }
        catch( IOException ioe ) {
            exception = true;
        }
        // Finds where each returned stanza ends in datatoParse by searching, from the previous
        // end, for the last three characters of its toString(). The cursor then moves just past
        // that match. For example, a match at index 40 gives a cursor of 43, and everything from
        // index 43 on is kept for the next call.
        if( exception ) {
            int     cursor  = 0;
            for( Iterator<Stanza> i = stanzaList.iterator(); i.hasNext(); ) {
                Stanza  stanza  = i.next();
                String  content = stanza.toString();
                log( "datafrom stanza " + content );
                int     length  = content.length();
                String  key     = content.substring(length-3,length);
                int     found;
                if( stanza.getTagName().equals("stream:stream") ) {
                    // the header is an open tag: it ends at its own '>', not at the "'/>" that toString() gives it
                    int header = datatoParse.indexOf( "<stream:stream", cursor );
                    // For "<stream:stream a='b'><iq", the '>' is at 20, so found is 18 and the
                    // cursor becomes 21, keeping "<iq".
                    found = ( header == -1 ) ? -1 : datatoParse.indexOf( ">", header ) - 2;
                }
                else found = datatoParse.indexOf( key, cursor );
                cursor  = found + 3;
            }
            log( "XMPPParser-parse(cursor) " + cursor );
            // A cursor of zero means no stanza was placed, so the whole text is kept.
            if( cursor > 0 ) {
                log ( "data to append " + datatoParse.substring(cursor) );
                buffer.append( datatoParse.substring(cursor) );
            }
            else {
                buffer.append( datatoParse );
            }
            log( "XMPPParser-parse(buffer) " + buffer );
        }
        return stanzaList;
    }

    /**
     * Builds one element, with its namespace, attributes, text and children, starting at its
     * START_TAG. Nested elements are built by recursion. It returns when it meets its own END_TAG,
     * or null if the document ends first. An incomplete child is dropped from its parent rather
     * than failing the parent.
     */
    private Stanza parse(XmlPullParser argParser, String argTagName) throws XmlPullParserException, IOException {
        // An empty element such as "<x/>" still yields an END_TAG event, so the loop below returns
        // on its first step.
        Stanza  returnStanza = new Stanza(argTagName, argParser.isEmptyElementTag());
        returnStanza.setNameSpace(argParser.getNamespace());
        int     count        = argParser.getAttributeCount();

        for( int i=0; i < count; i++ ) {
            returnStanza.addAttribute(argParser.getAttributeName(i),argParser.getAttributeValue(i));
        }
        int     eventType   = argParser.next();
        while( eventType != XmlPullParser.END_DOCUMENT ) {
            if( eventType == XmlPullParser.START_TAG ) {
                Stanza childStanza = parse(argParser, argParser.getName());
                if( childStanza != null) returnStanza.addChildStanza(childStanza);
            }
            else if( eventType == XmlPullParser.TEXT ) {
                // Every TEXT event is passed on, so text split by child elements reaches setText
                // more than once.
                returnStanza.setText(argParser.getText());
            }
            else if( eventType == XmlPullParser.END_TAG ) {
                // Each child's END_TAG is consumed by the recursive call, so the one that reaches
                // here closes this element.
                return returnStanza;
            }
            eventType = argParser.next();
        }
        // document ended before the closing tag: the stanza is incomplete
        return null;
    }
}
