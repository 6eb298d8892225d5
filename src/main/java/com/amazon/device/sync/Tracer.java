/*
 * Binds the shared tracer base to this package's trace names: one constant per traced public call,
 * with MAP_ names for string map calls and MDC_ names for the others.
 */
package com.amazon.device.sync;

import com.amazon.dcp.framework.tracing.BaseTracer;

/**
 * Tracer of the public sync API: each traced call runs in a section named after its trace.
 */
class Tracer extends BaseTracer<Tracer.Traces> {
    enum Traces {
        OPEN_DIRECTORY,
        OPEN_OR_CREATE_STRING_MAP,
        DELETE_MAP,
        DELETE_MAPS,
        MAP_CLOSE,
        MAP_FETCH,
        MAP_FLUSH,
        MAP_RESET,
        MDC_CLOSE,
        MDC_FETCH,
        MDC_FLUSH,
        MDC_RESET,
        MDC_CONTAINS,
        MDC_CONTAINS_ALL,
        MDC_ITERATOR,
        MDC_IS_EMPTY
    }
}
