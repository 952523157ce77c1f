package com.torrevex.cashewnut.messaging;

/**
 * OutboundManager makes one and calls nothing on it: contact requests go out through
 * OutboundManager.saveContact and their replies reach ContactAckHandler.
 */
final class ContactSender {
}
