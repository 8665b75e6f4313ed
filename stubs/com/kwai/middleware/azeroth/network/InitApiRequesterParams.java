// Stand-in for the maker's Azeroth middleware (on no registry): the network parameters.
package com.kwai.middleware.azeroth.network;

public interface InitApiRequesterParams {
}
