/*
 * Wraps each method annotated with BpmnElement and reports its run to the process reporting
 * service: STARTED, then COMPLETED, TERMINATED or PROCESS_COMPLETED, a RESTARTED event for each
 * retry, and ERROR or WARNING on final failure. Before the call, execute gathers the arguments
 * into a payload and reads the optional multiple-instance index. It also finds the event data,
 * which a start-event method builds from its first argument and stores in both context holders.
 * executeImpl runs the method and retries by recursion with a sleep between attempts. fireEvent
 * turns each status into a ReportEvent.
 */
package de.mivalio.process.reporting.aop;

import de.mivalio.process.reporting.annotations.BpmnElement;
import de.mivalio.process.reporting.annotations.EventDataId;
import de.mivalio.process.reporting.converter.EventDataToReportEventConverter;
import de.mivalio.process.reporting.models.EventData;
import de.mivalio.process.reporting.models.ReportEvent;
import de.mivalio.process.reporting.models.ReportStatus;
import de.mivalio.process.reporting.service.EventDataConverter;
import de.mivalio.process.reporting.service.ProcessReportingService;
import de.mivalio.process.reporting.util.ProcessReportingUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class BpmnElementAspect {

    private static final Logger log = LogManager.getLogger(BpmnElementAspect.class);

    private final ProcessReportingService processReportingService;
    private final EventDataToReportEventConverter reportEventConverter;
    /**
     * Turns the first argument of a start-event method into the event data that later reports on
     * this thread, or with a matching EventDataId value, refer to.
     */
    private final EventDataConverter<?, ?> eventDataConverter;

    /**
     * The request bound to the calling thread, set again on each call, so a call with no request
     * bound never reads the header of another or an earlier request.
     */
    private final ThreadLocal<HttpServletRequest> httpServletRequest = new ThreadLocal<>();

    public BpmnElementAspect(ProcessReportingService processReportingService, EventDataToReportEventConverter reportEventConverter, EventDataConverter<?, ?> eventDataConverter) {
        this.processReportingService = processReportingService;
        this.reportEventConverter = reportEventConverter;
        this.eventDataConverter = eventDataConverter;
    }

    /**
     * The order of steps matters: getPayload stores a start event's data in the context holders,
     * and getEventData reads it back afterwards. A missing multiple-instance parameter throws
     * here, before any event is fired or the method runs.
     */
    @Around("@annotation(de.mivalio.process.reporting.annotations.BpmnElement)")
    public Object execute(ProceedingJoinPoint joinPoint) throws Throwable {

        MethodSignature methodSignature = (MethodSignature) joinPoint.getStaticPart().getSignature();
        String[] parameterNames = methodSignature.getParameterNames();
        Method method = methodSignature.getMethod();
        Object[] methodArguments = joinPoint.getArgs();

        Class<?> returnType = method.getReturnType();

        // Refreshed on every call, so the retry-count header read while enriching a start event
        // comes from the current request.
        initHttpServletRequestBean();

        BpmnElement bpmnElement = method.getAnnotation(BpmnElement.class);

        // Key and value are null when no parameter carries EventDataId; otherwise the value is the
        // argument passed through String.valueOf, so a null argument gives the text "null".
        KeyValue eventIdParameter = findEventId(method, methodArguments);

        String eventIdName = (String) eventIdParameter.getKey();

        Object payload = getPayload(parameterNames, methodArguments, eventIdName, bpmnElement.startEvent());

        String multipleInstanceIndex = getMultipleInstanceIndex(parameterNames, methodArguments, bpmnElement.multipleInstance());

        // Null when neither holder has data for this thread or id; the failure path then builds a
        // placeholder.
        EventData<?, ?> eventData = getEventData(eventIdParameter.getValue());

        return executeImpl(joinPoint, returnType, payload, bpmnElement, eventData, multipleInstanceIndex, 0);
    }

    /**
     * Runs one attempt. retryCount starts at 0 and each failed attempt recurses with one more, so
     * retries of 2 allows three runs, reported with indices ending .0, .1 and .2. Every attempt
     * fires its own STARTED event and calls proceed again with the same arguments.
     */
    protected Object executeImpl(ProceedingJoinPoint joinPoint, Class<?> returnType, Object payload, BpmnElement bpmnElement, EventData<?, ?> eventData, String multipleInstanceIndex, int retryCount) throws Throwable {

        fireEvent(ReportStatus.STARTED, bpmnElement, eventData, payload, multipleInstanceIndex, retryCount, null);

        try {

            Object answer = joinPoint.proceed();

            // proceed yields null for a void method; the empty string is reported as its payload
            // instead and is what the advice returns.
            if (void.class.equals(returnType)) {
                answer = "";
            }

            fireEvent(ReportStatus.COMPLETED, bpmnElement, eventData, answer, multipleInstanceIndex, retryCount, null);

            return answer;

        } catch (Exception e) {

            // Only Exception is caught, so an Error passes straight out with no further event.
            // Negative retries count as 0, meaning a single attempt.
            int retries = Math.max(0, bpmnElement.retries());
            String bpmnElementId = bpmnElement.id();
            int delay = bpmnElement.delay();

            // Without event data there is no retry: a placeholder with a random id and "unknown"
            // fields exists only so that ERROR or WARNING can be reported.
            if (Objects.isNull(eventData)) {
                eventData = new EventData<>();
                eventData.setEventId(UUID.randomUUID().toString());
                eventData.setEventTriggeredBy("unknown");
                eventData.setEventTriggeredAt(LocalDateTime.now());
                eventData.setEventName("unknown");

                String message = String.format("Execution Exception occurred on task %s %s with unknown eventData! Message: %s", eventData.getEventId(), bpmnElementId, e);

                log.error(message, e);

                handleException(e, bpmnElement, eventData, multipleInstanceIndex, retryCount);

                // Reached only when the exception is suppressed; zero gives null for object return
                // types and 0 or false for primitives, so a primitive return still gets a value.
                return MethodHandles.zero(returnType).invoke();
            }

            String eventId = eventData.getEventId();

            // Equality is enough because retryCount rises by one from 0 and retries is at least 0.
            if (retryCount == retries) {

                String message = String.format("Execution Exception occurred on task %s %s Message: %s", eventId, bpmnElementId, e);

                log.error(message, e);

                handleException(e, bpmnElement, eventData, multipleInstanceIndex, retryCount);

                return MethodHandles.zero(returnType).invoke();
            }

            log.warn("Execution Exception occurred! Retry {}/{} {} {} within delay {}", retryCount, retries, eventId, bpmnElementId, delay);

            // RESTARTED carries the exception but no payload, and is fired before the wait.
            fireEvent(ReportStatus.RESTARTED, bpmnElement, eventData, null, multipleInstanceIndex, retryCount, e);

            // An interrupt is logged, the thread's interrupt flag is set again and the retries end
            // as on the last attempt.
            try {
                Thread.sleep(delay);
            } catch (InterruptedException interruptedException) {
                log.error("Interrupted Exception occurred! on retry {}/{} {} {} {}", retryCount, retries, eventId, bpmnElementId, interruptedException.getMessage());
                Thread.currentThread().interrupt();
                handleException(e, bpmnElement, eventData, multipleInstanceIndex, retryCount);
                return MethodHandles.zero(returnType).invoke();
            }

            // The same payload, event data and index are passed on, so the retry reports against
            // the same event.
            return executeImpl(joinPoint, returnType, payload, bpmnElement, eventData, multipleInstanceIndex, retryCount + 1);
        }
    }

    /**
     * Rethrows the exception unless suppressException is set; when suppressed the caller gets null,
     * or zero or false for a primitive return type, and a WARNING is reported instead of ERROR.
     */
    private void handleException(Exception exception, BpmnElement bpmnElement, EventData<?, ?> eventData, String multipleInstanceIndex, int retryCount) throws Exception {

        if (!bpmnElement.suppressException()) {
            fireEvent(ReportStatus.ERROR, bpmnElement, eventData, null, multipleInstanceIndex, retryCount, exception);
            throw exception;
        }

        fireEvent(ReportStatus.WARNING, bpmnElement, eventData, null, multipleInstanceIndex, retryCount, exception);
    }

    /**
     * For a start event only the first argument is used: it is converted, enriched and stored, and
     * its attachment, or its payload when the attachment is null, becomes the reported payload.
     * Otherwise parameter names map to arguments in declaration order. Byte arrays become a size
     * text such as "Binary [ 2 KB ]" for 2048 bytes, and the EventDataId parameter is skipped. A
     * method with no parameters gives an empty map, even for a start event.
     */
    private Object getPayload(String[] parameterNames, Object[] methodArguments, String eventIdName, boolean startEvent) {

        HashMap<String, Object> payload = new LinkedHashMap<>();

        for (int index = 0; index < parameterNames.length; index++) {
            String param = parameterNames[index];
            Object methodArgument = methodArguments[index];

            if (startEvent) {

                EventData eventData = eventDataConverter.convert(methodArgument);

                enrichEventData(eventData);

                ReportingLocalContextHolder.set(eventData);
                ReportingContextHolder.set(eventData);

                return Optional.ofNullable(eventData.getEventAttachment()).orElseGet(eventData::getEventPayload);
            }

            if (methodArgument instanceof byte[]) {
                int length = ((byte[]) methodArgument).length;
                methodArgument = "Binary [ " + FileUtils.byteCountToDisplaySize(length) + " ]";

            } else if (StringUtils.equals(param, eventIdName)) {
                continue;
            }

            payload.put(param, methodArgument);
        }
        return payload;
    }

    /**
     * The first parameter carrying EventDataId wins; later ones are ignored.
     */
    private KeyValue findEventId(Method method, Object[] methodArguments) {

        Parameter[] parameters = method.getParameters();

        for (int index = 0; index < parameters.length; index++) {

            Parameter parameter = parameters[index];

            EventDataId annotation = parameter.getAnnotation(EventDataId.class);

            if (Objects.nonNull(annotation)) {
                Object value = methodArguments[index];

                return new KeyValue() {
                    @Override
                    public Object getKey() {
                        return parameter.getName();
                    }

                    @Override
                    public Object getValue() {
                        return String.valueOf(value);
                    }
                };
            }
        }

        return new KeyValue() {
            @Override
            public Object getKey() {
                return null;
            }

            @Override
            public Object getValue() {
                return null;
            }
        };
    }

    /**
     * Each start event gets a fresh random execution id and the retry count the caller sent in the
     * request header.
     */
    private void enrichEventData(EventData<?, ?> eventData) {
        eventData.setEventRetryCount(getEventRetryCount());
        eventData.setEventExecutionId(UUID.randomUUID().toString());
    }

    private void initHttpServletRequestBean() {
        try {
            httpServletRequest.remove();
            RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();

            if (!Objects.isNull(requestAttributes)) {
                // The cast fails for request attributes that are not servlet based; the catch then
                // logs a warning and leaves no request bound.
                httpServletRequest.set(((ServletRequestAttributes) requestAttributes).getRequest());
            }
        } catch (Exception e) {
            log.warn("unable to get bean HttpServletRequest in MVC spring context!");
        }
    }

    private int getEventRetryCount() {

        if (Objects.nonNull(httpServletRequest.get())) {
            try {
                // getIntHeader returns -1 for a missing header, which is raised to 0; a header
                // that is not a number throws, which also gives 0.
                return Math.max(0, httpServletRequest.get().getIntHeader("X-RETRY-COUNT"));
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Name matching ignores case, and the value goes through String.valueOf, so a null argument
     * yields "null".
     */
    private String getMultipleInstanceIndex(String[] parameterNames, Object[] parameterValues, String multipleInstanceParameterName) {

        if (StringUtils.isEmpty(multipleInstanceParameterName)) {
            return null;
        }

        for (int index = 0; index < parameterNames.length; index++) {
            String param = parameterNames[index];
            Object paramValue = parameterValues[index];

            if (StringUtils.equalsIgnoreCase(param, multipleInstanceParameterName)) {
                return String.valueOf(paramValue);
            }
        }

        throw new IllegalArgumentException("Unable to find multipleInstanceIndex value!");
    }

    /**
     * Only COMPLETED is remapped, and dropEvent takes precedence over endEvent when both are set.
     */
    private void fireEvent(ReportStatus reportStatus, BpmnElement bpmnElement, EventData<?, ?> eventData, Object payload, String multipleInstanceIndex, int taskRetryCount, Exception exception) {

        if (reportStatus == ReportStatus.COMPLETED) {
            if (bpmnElement.dropEvent()) {
                reportStatus = ReportStatus.TERMINATED;
            } else if (bpmnElement.endEvent()) {
                reportStatus = ReportStatus.PROCESS_COMPLETED;
            }
        }
        ReportEvent reportEvent = reportEventConverter.convert(eventData, bpmnElement);

        String payloadAsJson = ProcessReportingUtil.writeValueAsString(payload);

        String errorMessage = ProcessReportingUtil.getExceptionMessage(exception);

        // The reference id is derived from the JSON payload using the annotation's keyExpression.
        reportEvent.setReferenceId(ProcessReportingUtil.getReferenceId(payloadAsJson, bpmnElement.keyExpression()));
        reportEvent.setErrorMessage(errorMessage);
        reportEvent.setPayload(payloadAsJson);
        reportEvent.setStatus(reportStatus);
        // Joins index and attempt with a dot: index "3" on the second attempt gives "3.1", and no
        // index on the first attempt gives "0.0".
        reportEvent.setMultipleInstanceIndex(Optional.ofNullable(multipleInstanceIndex).orElse("0") + "." + taskRetryCount);

        processReportingService.fireEvent(reportEvent);
    }

    /**
     * The thread's own event data takes precedence over the shared map, so on a thread that ran a
     * start event the EventDataId value is not consulted.
     */
    private EventData<?, ?> getEventData(Object eventId) {

        EventData<?, ?> eventData = ReportingLocalContextHolder.get();

        if (Objects.nonNull(eventData)) {
            return eventData;
        }

        return ReportingContextHolder.get(eventId);
    }
}
