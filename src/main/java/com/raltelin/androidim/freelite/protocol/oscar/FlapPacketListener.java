package com.raltelin.androidim.freelite.protocol.oscar;

/**
 * Listener to which {@link FlapPacket}s are passed when they come in from the Oscar server
 * and for whom this listener is registered
 */
interface FlapPacketListener
{
    /**
     * The conference login handler also accepts a null packet, as a start signal.
     */
    void notify(FlapPacket fp, OscarSession oscarSession) throws Exception;
}
