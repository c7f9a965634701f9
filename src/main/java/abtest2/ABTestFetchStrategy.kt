/*
 * The three ways a fetch may choose between cache and network.
 */
package abtest2

/**
 * CACHE reads the local cache only; ASYNC always asks the network; FAST answers from the cache
 * when the key is there, else from the network.
 */
enum class ABTestFetchStrategy {
    CACHE,
    ASYNC,
    FAST
}
