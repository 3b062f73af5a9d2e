package com.cymevia.sdk.server

/**
 * The SDK's connection to its ad server, handed on from the bid loader to each bidder page.
 */
class APIManager
