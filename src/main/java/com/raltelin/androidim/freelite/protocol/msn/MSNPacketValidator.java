package com.raltelin.androidim.freelite.protocol.msn;

import java.util.ArrayList;

/**
 * <code> MSNPacketValidator </code> is a class that validates the response
 * coming from the port and returns a list in which each element holds one
 * single packet.
 * 
 */

   public class MSNPacketValidator
    {

        /**
         * Holds the unfinished tail from the previous call, which is prepended to the next input.
         */
        private StringBuffer m_PacketBuffer = new StringBuffer() ;

        /**
         * This method takes in the responce coming back from the port and
         * validates it. It checks is whether the responce was
         * properly terminated and if not buffers them. One of the checks it
         * does is to see whether we have an open xml tag. Also if it finds such
         * a tag, it then searches for the ending tag and if that is not found,
         * then it considers it to be incomplete and buffers the packet.
         * 
         * @param p_strPacket packet that is returned witout validation
         * @return ArrayList in which each element contains one packet.
         */

        public ArrayList<String> validatePacket( String p_strPacket )
        {
            ArrayList<String> m_Packet = new ArrayList<String>() ;

            String m_strDelim = "\r\n" ;

            String XML_DATA_START = "<Data>" ;
            String XML_DATA_END = "</Data>" ;

            String t_strBuffer = checkBuffer() ;

            // checkBuffer never returns null, so this always runs; an empty buffer adds nothing.
            if ( t_strBuffer != null )
            {
                p_strPacket = new StringBuffer( t_strBuffer ).append( p_strPacket ).toString() ;
                m_PacketBuffer.delete( 0, m_PacketBuffer.length() ) ;
            }

            String t_ValidatedPacket = null ;
            // The delimiter is CRLF, or "</Data>" while a UBX payload is being collected.
            int t_idxDelim = p_strPacket.indexOf( m_strDelim ) ;

            while ( t_idxDelim != -1 )
            {
                // Each packet keeps its trailing delimiter.
                t_ValidatedPacket = p_strPacket.substring( 0, ( m_strDelim.length() + t_idxDelim ) ) ;

                p_strPacket = p_strPacket.substring( ( m_strDelim.length() + t_idxDelim ), p_strPacket.length() ) ;

                if ( t_ValidatedPacket.startsWith( MSNDefinitions.UBX_COMMAND ) )
                {
                    if ( t_ValidatedPacket.endsWith( XML_DATA_END ) )
                    {
                        m_Packet.add( t_ValidatedPacket ) ;
                        m_strDelim = "\r\n" ;
                    }
                    else if ( p_strPacket.startsWith( XML_DATA_START ) )
                    {
                        // Puts the UBX line back and searches for "</Data>" instead, so the next
                        // packet spans both the line and its XML.
                        m_strDelim = XML_DATA_END ;
                        p_strPacket = new StringBuffer( t_ValidatedPacket ).append( p_strPacket ).toString() ;
                    }
                    else if ( p_strPacket.startsWith( MSNDefinitions.UBX_COMMAND ) )
                    {
                        m_Packet.add( t_ValidatedPacket ) ;
                        m_strDelim = "\r\n" ;
                    }
                    else
                    {
                        if ( p_strPacket.indexOf( "\r\n" ) == -1 )
                        {
                            // If no further line end exists, the UBX line is kept with the rest
                            // for the next call.
                            p_strPacket = new StringBuffer( t_ValidatedPacket ).append( p_strPacket ).toString() ;
                            break ;
                        }
                        else
                        {
                            m_Packet.add( t_ValidatedPacket ) ;
                            m_strDelim = "\r\n" ;
                        }
                    }

                }
                else if ( t_ValidatedPacket.length() > 3 )
                {
                    // Lines of 3 characters or fewer, such as a bare CRLF, are never added.
                    m_Packet.add( t_ValidatedPacket ) ;
                    m_strDelim = "\r\n" ;
                }

                t_idxDelim = p_strPacket.indexOf( m_strDelim ) ;
            }
            // Whatever follows the last delimiter waits here for the next call.
            bufferPacket( p_strPacket ) ;

            return m_Packet;

        }

        private String checkBuffer()
        {
            return m_PacketBuffer.toString() ;
        }

        private void bufferPacket( String p_strPacket )
        {
            m_PacketBuffer.append( p_strPacket ) ;
        }
    }
