/*
 * Traces Dubbo invocations as they arrive at a provider through HeaderExchangeHandler.received.
 * Only a Request whose data is an RpcInvocation opens an entry span, named by the channel's
 * decoded URL. The overridden hooks createSampler and getBusinessContext take the sampling values
 * and the caller's trace context out of the invocation's attachments. The message factories build
 * Dubbo-typed StatusCodeMessage objects. The channel's local port goes into the tracer sequence
 * while that sequence reads -1, and an exception in the joined call sets the entry message's
 * status to 500.
 */
package org.pelnolor.apm.extension.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.rpc.RpcInvocation;

import java.util.Map;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.AbstractEntrySpanAdvice;
import org.pelnolor.apm.agent.common.context.message.EndPointMessage;
import org.pelnolor.apm.agent.common.context.message.StatusCodeMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.common.util.NumberParser;
import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(
        matchModifiers = { AccessLevel.PUBLIC },
        matchClasses = { "com.alibaba.dubbo.remoting.exchange.support.header.HeaderExchangeHandler" },
        matchMethods = { "received" },
        matchParams = { "(com.alibaba.dubbo.remoting.Channel,java.lang.Object)" })
public class DubboProviderPlugin extends AbstractEntrySpanAdvice {
	private static final AgentLogger logger = LoggerFactory.getLogger(DubboProviderPlugin.class);

	public DubboProviderPlugin() {
		// Asks the inherited config for arg0, arg1 and the entry marker; onException reads the
		// channel and the message back through getArg0 and getArg1.
		config.withArg0().withArg1().withEntryMarker();
	}

    @Override
	public void onException(JoinPoint jointPoint) {
		Object param1 = jointPoint.getArg1();

		// received also gets messages that are not a Request, and event Requests (heartbeat,
		// read-only) whose data is no invocation; only invocation Requests are traced, everything
		// else passes through untouched.
		if (param1 == null || !(param1 instanceof Request)
				|| !(((Request) param1).getData() instanceof RpcInvocation)) return;

		// Arg0 is the Channel parameter of the matched received(Channel, Object) signature.
		Channel channel = (Channel)jointPoint.getArg0();

		Request request = (Request)param1;

        // The span name is the channel URL with its percent-escapes decoded.
        String uri = URL.decode(channel.getUrl().toString());
		int port = channel.getLocalAddress().getPort();

		// The sequence is set only while it reads -1, so the first invocation Request that gets
		// here stores this provider's local port, and later requests find it already set.
		if (tracer.getSequence() == -1) {
			tracer.setSequence(port);
			if (AgentConfig.isDebugLogEnabled()) {
				logger.debug("Set Agent dubbo port: {}", port);
			}
		}

		// The overrides below cast their Object argument back to Request, so this request object
		// is what they receive.
		startSpanAt(jointPoint, uri, request, port);
	}

	// Builds the sampler from the APM-Sampled and APM-Sampled-Rate attachments. remove both reads
	// and deletes each entry, so the invocation goes on without these keys, and a second call on
	// the same invocation would pass two nulls.
	protected Sampler createContext(Request request) {
        // onException passes only requests whose data is an RpcInvocation.
        RpcInvocation invocation = (RpcInvocation)request.getData();

        Map<String, String> params = invocation.getAttachments();

        return createSampler(params.remove("APM-Sampled"), params.remove("APM-Sampled-Rate"));
	}

    @Override
    protected boolean isBusinessSampled() {
        return true;
    }

    // Returns null when there is no APM-TransactionID attachment, and then leaves the other keys
    // in place. Otherwise the span ids default to -1 and the flags to 0. Example: attachments
    // {APM-TransactionID=t1, APM-SpanID=7} give createTraceInfo("t1", -1, 7, 0). The keys removed
    // here do not overlap those createContext removes, so the two can run in either order.
    protected TraceInfo extractTransaction(Request request) {
        TraceInfo serialization = null;

        RpcInvocation invocation = (RpcInvocation)request.getData();

        Map<String, String> params = invocation.getAttachments();

        String txID = params.remove("APM-TransactionID");

        if (txID != null) {
            long parentSpanId = NumberParser.parseLong(params.remove("APM-pSpanID"), -1);

            long spanId = NumberParser.parseLong(params.remove("APM-SpanID"), -1);

            short flags = NumberParser.parseShort(params.remove("APM-Flags"), (short)0);

            serialization = tracer.createTraceInfo(txID, parentSpanId, spanId, flags);
        }

        return serialization;
    }

    @Override
    protected MessageType getSpanType() {
        return MessageType.DubboMessage;
    }

    // Neither factory reads the request; each message is set only by the signature's owner, name
    // and description.
    protected EndPointMessage createEntrySpan(MethodSignature metaData, Request request) {
        return new StatusCodeMessage(MessageType.DubboMessage, metaData.getOwner(), metaData.getName(), metaData.getDescription());
    }

    protected TraceMessage createExitSpan(MethodSignature signature, Request request) {
        return new StatusCodeMessage(MessageType.DubboMessage, signature.getOwner(), signature.getName(), signature.getDescription());
    }
	
	// Unlike the HTTP interceptors, this does not read a transaction status code. The status is
	// set only when the joined call ended in an exception, and then to 500. The cast holds because
	// both factories build StatusCodeMessage.
	@Override
	protected void addEntryArgs(JoinPoint jointPoint, TraceMessage tracerMessage) {
        if (jointPoint.getException() != null) { // Exception occurs on code logic.
            if (AgentConfig.isDebugLogEnabled()) {
                logger.debug("Set Status Code 500.", jointPoint.getException());
            }

            StatusCodeMessage httpMessage = (StatusCodeMessage)tracerMessage;
            httpMessage.setStatusCode(500);
        }
	}

    // Span messages get no extra arguments.
    @Override
    protected void addSpanArgs(JoinPoint jointPoint, EndPointMessage tracerSpan) {

    }

    // Entry and span messages both build the same StatusCodeMessage, so which factory each one
    // calls does not change the result.
    @Override
    protected TraceMessage createEntryMessage(MethodSignature metaData, Object object) {
        // Entry messages come from createExitSpan and span messages from createEntrySpan.
        return createExitSpan(metaData, (Request)object);
    }

    @Override
    protected EndPointMessage createSpanMessage(MethodSignature metaData, Object object) {
        return createEntrySpan(metaData, (Request)object);
    }

    // The Object is the Request that onException passed to startSpanAt.
    @Override
    protected TraceInfo getBusinessContext(Object request) {
        return extractTransaction((Request)request);
    }

    @Override
    protected Sampler createSampler(Object request) {
        return createContext((Request)request);
    }
}
