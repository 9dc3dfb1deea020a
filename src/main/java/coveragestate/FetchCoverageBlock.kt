/*
 * Runs an area query as a suspend block: the server call goes to the IO dispatcher, the result is
 * stored back on the caller's context, and any waiting continuation is resumed afterwards.
 */
package coveragestate

import coveragedata.NetworkQueryParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** The area query: the operators with coverage inside the query's bounds become the view model's networks. */
class FetchCoverageBlock(
    private val viewModel: CoverageMapViewModel,
    private val query: NetworkQueryParams,
    private val completion: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val operators = withContext(Dispatchers.IO) { viewModel.client.operators(query) }
            // Example: two operators found give three networks. After an IOException the old list
            // stays, and completion is still resumed.
            viewModel.networks = listOf(viewModel.allOperators) + operators
        } catch (e: IOException) {
        }
        completion?.resume(Unit)
    }
}
