package network

/** Answer of report-ads, revenue, show-ads and the get-server status check; the app reads none of it. */
class BasicResponse
