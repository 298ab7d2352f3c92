/*
 * Accepts a posted order event, unwraps its order through the receive step, picks each item in
 * list order, and returns the text from the ship step.
 */
package de.mivalio.process.reporting.example;

import java.util.List;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Runs one order through the steps of the order process.
 */
@RestController
public class OrderController {

    public record Order(String orderId, List<String> items) {
    }

    public record OrderEvent(String eventId, String eventTriggeredBy, String eventCategory, Order eventPayload) {
    }

    private final OrderSteps steps;

    public OrderController(OrderSteps steps) {
        this.steps = steps;
    }

    @PostMapping("/orders")
    public String order(@RequestBody OrderEvent event) {

        Order order = steps.receive(event);

        // The loop index is passed as pick's multipleInstance parameter, so items [a, b] give the
        // calls pick(a, 0) and pick(b, 1). Each item is reported under its own position.
        for (int index = 0; index < order.items().size(); index++) {
            steps.pick(order.items().get(index), index);
        }

        return steps.ship(order);
    }
}
