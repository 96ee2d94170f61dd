/*
 * Switches the stream to parallel with Stream.parallel, adding nothing else.
 */
package hydraulic.utils.concurrency

import java.util.stream.Stream

fun <T> Stream<T>.safeParallel(): Stream<T> = parallel()
