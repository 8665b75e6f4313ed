// Stand-in for the maker's Azeroth middleware (on no registry): the default network parameters.
package com.kwai.middleware.azeroth.network;

public class DefaultInitApiRequesterParams implements InitApiRequesterParams {
}
