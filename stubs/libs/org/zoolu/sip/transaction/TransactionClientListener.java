/*
 * Stand-in for MjSIP's org.zoolu.sip.transaction.TransactionClientListener (MjSIP is served by no
 * registry): the four calls service/ZsightService implements.
 */
package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;

public interface TransactionClientListener {

    /** A 1xx response; the transaction goes on. */
    void onTransProvisionalResponse(TransactionClient tc, Message resp);

    /** A 2xx response; the transaction has ended. */
    void onTransSuccessResponse(TransactionClient tc, Message resp);

    /** A 3xx to 6xx response; the transaction has ended. */
    void onTransFailureResponse(TransactionClient tc, Message resp);

    /** No final response in time, or the server could not be reached; the transaction has ended. */
    void onTransTimeout(TransactionClient tc);
}
