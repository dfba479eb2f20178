package com.pelbera.digitalhealth.novopen.sdk;

import java.util.function.Consumer;

/**
 * Defines a <code>consumer</code> that can be subscribed to the <code>Manager</code> via
 * its <code>subscribe</code> method. Whenever an <code>SdkModel</code> is constructed by the
 * <code>Manager</code>, it will communicate this to all subscribed
 * <code>SdkModelConsumers</code>. Errors are dispatched by calling <code>onError</code>.
 * <br/><br/>
 * <b>Any implementation needs to override onError.</b>
 *
 *
 */
public interface SdkModelConsumer extends Consumer<SdkModel> {

    /**
     * Callback for when the <code>Manager</code> encounters an <code>SdkError</code>.
     *
     * @param error The <code>SdkError</code> encountered by the <code>Manager</code>
     */
    void onError(SdkError error);
}
