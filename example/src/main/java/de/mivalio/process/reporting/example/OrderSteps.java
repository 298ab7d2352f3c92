/*
 * Holds the three annotated order steps that the controller calls in sequence. receive starts the
 * process keyed by the payload's orderId, pick handles one item with its index, and ship ends the
 * process with a summary line.
 */
package de.mivalio.process.reporting.example;

import de.mivalio.process.reporting.annotations.BpmnElement;
import de.mivalio.process.reporting.example.OrderController.Order;
import de.mivalio.process.reporting.example.OrderController.OrderEvent;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * The steps of the order process; each one is reported by the library's aspect.
 */
@Component
public class OrderSteps {

    @BpmnElement(id = "receive-order", startEvent = true, keyExpression = "{{orderId}}")
    public Order receive(OrderEvent event) {
        return event.eventPayload();
    }

    @BpmnElement(id = "pick-item", multipleInstance = "index", retries = 1, delay = 500)
    public String pick(String item, int index) {

        // A null or blank item throws with its index in the message, so index 2 gives "Item 2 is
        // blank!". The annotation's retries and delay then apply to that failure.
        if (StringUtils.isBlank(item)) {
            throw new IllegalArgumentException("Item " + index + " is blank!");
        }

        return item;
    }

    @BpmnElement(id = "ship-order", endEvent = true)
    public String ship(Order order) {
        return "Order " + order.orderId() + " shipped with " + order.items().size() + " items";
    }
}
