// Stand-in for FlowMVI (pro.respawn.flowmvi), which the package registry does not serve: only the
// members this project calls, written from its callers.
package pro.respawn.flowmvi.api

/** State a store holds; its states flow always has one. */
interface MVIState

/** Request sent to a store, handled one at a time. */
interface MVIIntent

/** One-off event a store sends to whoever collects its actions. */
interface MVIAction
