package com.garvarex.shared;

// The Garvarex agent app's service, as this app binds to it.
interface IForegroundServiceV1 {
  void receiveStringPayload(String body);
}
