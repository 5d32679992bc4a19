package com.calnovo.customer.components.corporate_pass.select_stops.events;

/**
 * Represents user click on confirmation button.
 */

public class ConfirmButtonClick {
    // Intentionally empty //
}
