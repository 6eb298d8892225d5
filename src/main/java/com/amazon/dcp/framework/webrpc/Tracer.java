/*
 * Names the trace sections of a web call, from handing the request to a thread through raw
 * execution to JSON parsing.
 */
package com.amazon.dcp.framework.webrpc;

import com.amazon.dcp.framework.tracing.BaseTracer;

/**
 * Tracer of the web call path.
 */
public class Tracer extends BaseTracer<Tracer.Traces> {
    public enum Traces {
        REQUEST_TO_THREAD,
        RAW_EXECUTION,
        JSON_EXECUTION,
        JSON_PARSING_REQUEST,
        JSON_PARSING_RESPONSE
    }
}
