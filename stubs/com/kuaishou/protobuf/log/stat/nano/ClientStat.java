// Stand-in for the maker's ClientStat log messages (javanano); only the messages and fields Kanas builds.
package com.kuaishou.protobuf.log.stat.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class ClientStat {

  private ClientStat() {
  }

  public static final class LaunchEvent extends MessageNano {
    public boolean cold;
    public int mode;

    public LaunchEvent() {
      cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (cold) output.writeBool(1, cold);
      if (mode != 0) output.writeInt32(2, mode);
    }

    @Override
    protected int computeSerializedSize() {
      int size = 0;
      if (cold) size += CodedOutputByteBufferNano.computeBoolSize(1, cold);
      if (mode != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, mode);
      return size;
    }

    @Override
    public LaunchEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0: return this;
          case 8: cold = input.readBool(); break;
          case 16: mode = input.readInt32(); break;
          default: if (!WireFormatNano.parseUnknownField(input, tag)) return this;
        }
      }
    }
  }

  public static final class ApiCostDetailStatEvent extends MessageNano {
    public String url = "";
    public String host = "";
    public int httpCode;
    public int errorCode;
    public String errorMessage = "";
    public String errorDomain = "";
    public long responseSize;
    public long requestSize;
    public boolean keepAlive;
    public boolean proxyUsed;
    public long waitingResponseCost;
    public long totalCost;
    public long requestCost;
    public long dnsStart;
    public long dnsCost;
    public long connectEstablishStart;
    public long connectEstablishCost;
    public long requestStart;
    public long responseStart;
    public long responseCost;
    public String requestId = "";
    public String xKslogid = "";
    public float ratio;

    public ApiCostDetailStatEvent() {
      cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (!url.isEmpty()) output.writeString(1, url);
      if (!host.isEmpty()) output.writeString(2, host);
      if (httpCode != 0) output.writeInt32(3, httpCode);
      if (errorCode != 0) output.writeInt32(4, errorCode);
      if (!errorMessage.isEmpty()) output.writeString(5, errorMessage);
      if (!errorDomain.isEmpty()) output.writeString(6, errorDomain);
      if (responseSize != 0) output.writeInt64(7, responseSize);
      if (requestSize != 0) output.writeInt64(8, requestSize);
      if (keepAlive) output.writeBool(9, keepAlive);
      if (proxyUsed) output.writeBool(10, proxyUsed);
      if (waitingResponseCost != 0) output.writeInt64(11, waitingResponseCost);
      if (totalCost != 0) output.writeInt64(12, totalCost);
      if (requestCost != 0) output.writeInt64(13, requestCost);
      if (dnsStart != 0) output.writeInt64(14, dnsStart);
      if (dnsCost != 0) output.writeInt64(15, dnsCost);
      if (connectEstablishStart != 0) output.writeInt64(16, connectEstablishStart);
      if (connectEstablishCost != 0) output.writeInt64(17, connectEstablishCost);
      if (requestStart != 0) output.writeInt64(18, requestStart);
      if (responseStart != 0) output.writeInt64(19, responseStart);
      if (responseCost != 0) output.writeInt64(20, responseCost);
      if (!requestId.isEmpty()) output.writeString(21, requestId);
      if (!xKslogid.isEmpty()) output.writeString(22, xKslogid);
      if (ratio != 0) output.writeFloat(23, ratio);
    }

    @Override
    protected int computeSerializedSize() {
      int size = 0;
      if (!url.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(1, url);
      if (!host.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(2, host);
      if (httpCode != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, httpCode);
      if (errorCode != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, errorCode);
      if (!errorMessage.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(5, errorMessage);
      if (!errorDomain.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(6, errorDomain);
      if (responseSize != 0) size += CodedOutputByteBufferNano.computeInt64Size(7, responseSize);
      if (requestSize != 0) size += CodedOutputByteBufferNano.computeInt64Size(8, requestSize);
      if (keepAlive) size += CodedOutputByteBufferNano.computeBoolSize(9, keepAlive);
      if (proxyUsed) size += CodedOutputByteBufferNano.computeBoolSize(10, proxyUsed);
      if (waitingResponseCost != 0) size += CodedOutputByteBufferNano.computeInt64Size(11, waitingResponseCost);
      if (totalCost != 0) size += CodedOutputByteBufferNano.computeInt64Size(12, totalCost);
      if (requestCost != 0) size += CodedOutputByteBufferNano.computeInt64Size(13, requestCost);
      if (dnsStart != 0) size += CodedOutputByteBufferNano.computeInt64Size(14, dnsStart);
      if (dnsCost != 0) size += CodedOutputByteBufferNano.computeInt64Size(15, dnsCost);
      if (connectEstablishStart != 0) size += CodedOutputByteBufferNano.computeInt64Size(16, connectEstablishStart);
      if (connectEstablishCost != 0) size += CodedOutputByteBufferNano.computeInt64Size(17, connectEstablishCost);
      if (requestStart != 0) size += CodedOutputByteBufferNano.computeInt64Size(18, requestStart);
      if (responseStart != 0) size += CodedOutputByteBufferNano.computeInt64Size(19, responseStart);
      if (responseCost != 0) size += CodedOutputByteBufferNano.computeInt64Size(20, responseCost);
      if (!requestId.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(21, requestId);
      if (!xKslogid.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(22, xKslogid);
      if (ratio != 0) size += CodedOutputByteBufferNano.computeFloatSize(23, ratio);
      return size;
    }

    @Override
    public ApiCostDetailStatEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0: return this;
          case 10: url = input.readString(); break;
          case 18: host = input.readString(); break;
          case 24: httpCode = input.readInt32(); break;
          case 32: errorCode = input.readInt32(); break;
          case 42: errorMessage = input.readString(); break;
          case 50: errorDomain = input.readString(); break;
          case 56: responseSize = input.readInt64(); break;
          case 64: requestSize = input.readInt64(); break;
          case 72: keepAlive = input.readBool(); break;
          case 80: proxyUsed = input.readBool(); break;
          case 88: waitingResponseCost = input.readInt64(); break;
          case 96: totalCost = input.readInt64(); break;
          case 104: requestCost = input.readInt64(); break;
          case 112: dnsStart = input.readInt64(); break;
          case 120: dnsCost = input.readInt64(); break;
          case 128: connectEstablishStart = input.readInt64(); break;
          case 136: connectEstablishCost = input.readInt64(); break;
          case 144: requestStart = input.readInt64(); break;
          case 152: responseStart = input.readInt64(); break;
          case 160: responseCost = input.readInt64(); break;
          case 170: requestId = input.readString(); break;
          case 178: xKslogid = input.readString(); break;
          case 189: ratio = input.readFloat(); break;
          default: if (!WireFormatNano.parseUnknownField(input, tag)) return this;
        }
      }
    }
  }

  public static final class WiFiPackage extends MessageNano {
    private static final WiFiPackage[] EMPTY = new WiFiPackage[0];

    public String bssid = "";
    public String ssid = "";
    public String capabilities = "";
    public int frequency;
    public int level;
    public boolean connected;
    public long timestamp;

    public WiFiPackage() {
      cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (!bssid.isEmpty()) output.writeString(1, bssid);
      if (!ssid.isEmpty()) output.writeString(2, ssid);
      if (!capabilities.isEmpty()) output.writeString(3, capabilities);
      if (frequency != 0) output.writeInt32(4, frequency);
      if (level != 0) output.writeInt32(5, level);
      if (connected) output.writeBool(6, connected);
      if (timestamp != 0) output.writeInt64(7, timestamp);
    }

    @Override
    protected int computeSerializedSize() {
      int size = 0;
      if (!bssid.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(1, bssid);
      if (!ssid.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(2, ssid);
      if (!capabilities.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(3, capabilities);
      if (frequency != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, frequency);
      if (level != 0) size += CodedOutputByteBufferNano.computeInt32Size(5, level);
      if (connected) size += CodedOutputByteBufferNano.computeBoolSize(6, connected);
      if (timestamp != 0) size += CodedOutputByteBufferNano.computeInt64Size(7, timestamp);
      return size;
    }

    @Override
    public WiFiPackage mergeFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0: return this;
          case 10: bssid = input.readString(); break;
          case 18: ssid = input.readString(); break;
          case 26: capabilities = input.readString(); break;
          case 32: frequency = input.readInt32(); break;
          case 40: level = input.readInt32(); break;
          case 48: connected = input.readBool(); break;
          case 56: timestamp = input.readInt64(); break;
          default: if (!WireFormatNano.parseUnknownField(input, tag)) return this;
        }
      }
    }
  }

  public static final class WiFiStatEvent extends MessageNano {
    /**
     * A null array makes writeTo, computeSerializedSize and mergeFrom throw a NullPointerException
     * in this stub, unlike javanano-generated code, which treats a null repeated message field as
     * empty.
     */
    public WiFiPackage[] wifi = WiFiPackage.EMPTY;

    public WiFiStatEvent() {
      cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      for (WiFiPackage p : wifi) {
        if (p != null) output.writeMessage(1, p);
      }
    }

    @Override
    protected int computeSerializedSize() {
      int size = 0;
      for (WiFiPackage p : wifi) {
        if (p != null) size += CodedOutputByteBufferNano.computeMessageSize(1, p);
      }
      return size;
    }

    @Override
    public WiFiStatEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0: return this;
          case 10: {
            int count = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
            WiFiPackage[] merged = new WiFiPackage[wifi.length + count];
            System.arraycopy(wifi, 0, merged, 0, wifi.length);
            for (int i = wifi.length; i < merged.length; i++) {
              merged[i] = new WiFiPackage();
              input.readMessage(merged[i]);
              if (i < merged.length - 1) input.readTag();
            }
            wifi = merged;
            break;
          }
          default: if (!WireFormatNano.parseUnknownField(input, tag)) return this;
        }
      }
    }
  }

  /** How long the app was in the foreground, and the page it was on. */
  public static final class AppUsageStatEvent extends MessageNano {
    public long duration;
    public String page = "";

    public AppUsageStatEvent() {
      cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (duration != 0) output.writeInt64(1, duration);
      if (!page.isEmpty()) output.writeString(2, page);
    }

    @Override
    protected int computeSerializedSize() {
      int size = 0;
      if (duration != 0) size += CodedOutputByteBufferNano.computeInt64Size(1, duration);
      if (!page.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(2, page);
      return size;
    }

    @Override
    public AppUsageStatEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0: return this;
          case 8: duration = input.readInt64(); break;
          case 18: page = input.readString(); break;
          default: if (!WireFormatNano.parseUnknownField(input, tag)) return this;
        }
      }
    }
  }

  public static final class StatPackage extends MessageNano {
    public ApiCostDetailStatEvent apiCostDetailStatEvent;
    public WiFiStatEvent wifiStatEvent;
    public AppUsageStatEvent appUsageStatEvent;

    public StatPackage() {
      cachedSize = -1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (apiCostDetailStatEvent != null) output.writeMessage(1, apiCostDetailStatEvent);
      if (wifiStatEvent != null) output.writeMessage(2, wifiStatEvent);
      if (appUsageStatEvent != null) output.writeMessage(3, appUsageStatEvent);
    }

    @Override
    protected int computeSerializedSize() {
      int size = 0;
      if (apiCostDetailStatEvent != null) size += CodedOutputByteBufferNano.computeMessageSize(1, apiCostDetailStatEvent);
      if (wifiStatEvent != null) size += CodedOutputByteBufferNano.computeMessageSize(2, wifiStatEvent);
      if (appUsageStatEvent != null) size += CodedOutputByteBufferNano.computeMessageSize(3, appUsageStatEvent);
      return size;
    }

    @Override
    public StatPackage mergeFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0: return this;
          case 10:
            if (apiCostDetailStatEvent == null) apiCostDetailStatEvent = new ApiCostDetailStatEvent();
            input.readMessage(apiCostDetailStatEvent);
            break;
          case 18:
            if (wifiStatEvent == null) wifiStatEvent = new WiFiStatEvent();
            input.readMessage(wifiStatEvent);
            break;
          case 26:
            if (appUsageStatEvent == null) appUsageStatEvent = new AppUsageStatEvent();
            input.readMessage(appUsageStatEvent);
            break;
          default: if (!WireFormatNano.parseUnknownField(input, tag)) return this;
        }
      }
    }
  }
}
