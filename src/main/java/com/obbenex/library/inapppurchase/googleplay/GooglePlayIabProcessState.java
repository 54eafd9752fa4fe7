/*
 * Steps of the GooglePlayIabManager purchase flow, each naming the asynchronous result currently
 * awaited.
 */
package com.obbenex.library.inapppurchase.googleplay;

enum GooglePlayIabProcessState  {
    INIT, // Pre-init state
    WAITING_SETUP_RESULT,
    READY, // Normal state
    WAITING_QUERYING_INVENTORY_RESULT,
    WAITING_CONSUME_RESULT_AFTER_QUERYING_INVENTORY,
    WAITING_PURCHASE_RESULT,
    WAITING_CONSUME_RESULT
}
