/*
 * Wraps a Bluetooth card-reader connection behind one object whose public methods each send a
 * single card command and report the outcome asynchronously through a CommandCallback bundle. Each
 * card operation follows the same shape: pick or reuse a ResponseParser in currentCommand, set its
 * payload from a static builder, hand it to ConnectionManager.sendCommand, then in the
 * DataListener parse the reply and call onSuccess with the hex reply and parsed data, or
 * notifyResult with a failure code. On a reconnect, a three-step handshake runs in strict order:
 * fetchDeviceInfo stores device identity in Config, fetchPublicKey stores the RSA public key, and
 * negotiateSecureChannel exchanges random values and derives desKey and macKey. The handshake and
 * all card operations share the single currentCommand field. Process-wide session state lives in
 * Config, and the state listener clears its sessionReady flag on states 0 and 6.
 */
package app.bluetooth.command;

import android.content.Context;
import android.os.Bundle;

import app.card.reader.settings.config.Config;
import app.bluetooth.connection.ConnectionManager;
import app.bluetooth.connection.ConnectionManager.DataListener;
import app.apdu.ChannelCommandParser;
import app.apdu.PowerCommandParser;
import app.apdu.RangeCommandParser;
import app.apdu.ReadCommandParser;
import app.apdu.ResponseParser;
import app.apdu.TextCommandParser;
import app.apdu.TextPayloadParser;
import app.apdu.TextResponseParser;
import app.apdu.TlvResponseParser;
import app.apdu.WrappedCommandParser;
import app.util.crypto.ByteUtil2;
import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;
import app.util.crypto.RandomHex;
import app.util.crypto.RsaCipher;
import app.util.crypto.Sha256Util;

import java.util.HashMap;
import java.util.Map;

/**
 * The Android Context is used only to obtain the shared ConnectionManager. Every card operation
 * returns before the device answers, and its result arrives later through the CommandCallback
 * passed to that call.
 */
public class CardReader {
	/**
	 * Log tag passed to every FileLogger call in this class; getTag exposes it to the package.
	 */
	private static final String TAG = "b";
	/**
	 * These status codes go under "code" in the failure bundle that notifyResult builds, and each
	 * one also selects the user-facing message there. CODE_ERROR instead translates the status
	 * string held in ResponseParser.Status.message.
	 */
	private static final int CODE_DEVICE_DISCONNECTED = 0;
	private static final int CODE_PLEASE = 1;
	private static final int CODE_CONNECTING = 2;
	private static final int CODE_TIMEOUT = 3;
	private static final int CODE_EXCEPTION = 4;
	private static final int CODE_ERROR = 5;
	private static final int CODE_DEVICE_FAILED = 7;
	/**
	 * Obtained from ConnectionManager.getInstance; all command traffic, scanning and connection
	 * control go through it.
	 */
	private ConnectionManager device;
	/**
	 * Parser for the command in flight. Listeners read this field, not a local copy, when a reply
	 * arrives, so whichever parser it holds at that moment parses the response. Most card methods
	 * reuse a held parser of any class and create one only when the field is null.
	 */
	private ResponseParser currentCommand;
	/**
	 * Used only by the reconnect handshake in registerListener. Nothing in this class assigns it,
	 * and notifyResult skips a null callback.
	 */
	private CommandCallback callback;
	/**
	 * Created empty in initDevice; the handshake and onConnected read its "current_cmd" entry to
	 * reset currentCommand.
	 */
	private Map<String, ResponseParser> commandMap;
	/**
	 * Handshake progress text. It is created in fetchDeviceInfo's onStart and then appended to by
	 * the two later handshake steps, so those steps need that first step to have started.
	 */
	private StringBuffer logBuffer;

	public CardReader(Context mContext) {
		// The order is fixed: pause the device and create commandMap, start the device, resume it,
		// then install the reconnect listener. commandMap must exist before registerListener runs,
		// because onConnected reads it.
		device = ConnectionManager.getInstance(mContext);
		initDevice();
		startDevice();
		clearDevice();
		registerListener();
	}

	// 获取设备信息
	private void fetchDeviceInfo(final CommandCallback callback, final int type) {
		// First handshake step. The TLV parser gets type as its timeout and an empty payload, and
		// a successful reply chains straight into fetchPublicKey with the same callback and type.
		currentCommand = new TlvResponseParser();
		currentCommand.timeout = type;
		currentCommand.payload = TlvResponseParser.emptyPayload();
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onStart() {
				// A fresh buffer is started for each handshake run so that earlier runs' text is
				// not carried over.
				logBuffer = new StringBuffer();
				logBuffer.append("\n获取设备信息");

			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "upbuildSafeChannel: response");
				@SuppressWarnings("unchecked")
				HashMap<String, byte[]> info = null;
				try {
					// The parser is expected to return a map from tag strings to raw value bytes.
					// A parse exception ends the handshake with CODE_EXCEPTION.
					info = (HashMap<String, byte[]>) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (info != null) {
					Bundle result = new Bundle();
					try {
						// A missing tag makes info.get return null, and the String constructor
						// then throws, which reports CODE_DEVICE_FAILED. Tag "06" is decoded as
						// GBK, while "14" and "01" use the platform default charset.
						Config.deviceCode = new String(info.get("14"));
						result.putString("serial", new String(info.get("01")));
						Config.deviceName = new String(info.get("06"), "gbk");
					} catch (Exception e) {
						FileLogger.log(TAG, "建立安全通道获取设备信息失败：" + e.toString());
						notifyResult(callback, CODE_DEVICE_FAILED);
						return true;
					}
					// Tag "01" can be read again here because the try block above already
					// converted it without failing.
					Config.serial = new String(info.get("01"));
					FileLogger.log(TAG, "!!!!!!!!!***** current_seial :" + Config.serial);
					logBuffer.append("\n获取设备信息成功...");
					result.putString("logText", logBuffer.toString());
					// Returns false after starting the next step; every failure path in this
					// listener returns true.
					fetchPublicKey(callback, type);
					return false;
				} else {
					// A null parse result without an exception is reported as CODE_ERROR, so its
					// text comes from ResponseParser.Status.message.
					notifyResult(callback, CODE_ERROR);
					return true;
				}
			}

			@Override
			public void onTimeout() {
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}
		});

	}

	private void fetchPublicKey(final CommandCallback callback, final int type) {
		// Second handshake step: it requests the public key as text and stores it in
		// Config.publicKey for negotiateSecureChannel.
		currentCommand = new TextPayloadParser();
		currentCommand.timeout = type;
		// This assignment replaces the type set just above, so this step waits
		// Config.commandTimeout rather than the caller's value.
		currentCommand.timeout = Config.commandTimeout;
		currentCommand.payload = TextPayloadParser.emptyPayload();
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				// Appends to the buffer created in fetchDeviceInfo's onStart.
				logBuffer.append("\n获取公钥");

			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "getPublic Timeout ");
				// Timeout handlers stop scanning through cancelCommand before reporting;
				// notifyResult then stops scanning again itself.
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);

			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "sendCmd: response");
				String result = null;
				try {
					result = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (result != null) {
					Bundle bundle = new Bundle();
					bundle.putString("pubKey", result);
					logBuffer.append("\n获取公钥成功...");
					bundle.putString("logText", logBuffer.toString());
					Config.publicKey = result;
					// Scanning is stopped before the next step sends its command, and the same
					// callback and type are handed on.
					cancelCommand();
					negotiateSecureChannel(callback, type);
					return false;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}
			}
		});

	}

	private void negotiateSecureChannel(final CommandCallback callback, final int type) {
		// The random value becomes randomA. It is kept in Config because the session-key digest
		// later combines it with the device's reply.
		String random = RandomHex.randomHex(64);
		Config.randomA = random;
		byte[] resultCiphertext = null;
		try {
			// Encrypts randomA with the key stored by fetchPublicKey. On failure the status
			// message is set to "0002", so notifyResult's CODE_ERROR branch reports the
			// encryption-error text, and no command is sent.
			resultCiphertext = RsaCipher.encryptRsa(random, Config.publicKey);
		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.log(TAG, e.getLocalizedMessage());
			ResponseParser.Status.message = "0002";
			notifyResult(callback, CODE_ERROR);
			return;
		}

		currentCommand = new TextCommandParser();
		currentCommand.timeout = type;
		// The ciphertext travels as a hex string, so each cipher byte becomes two characters
		// before TextCommandParser encodes it.
		currentCommand.payload = TextCommandParser.encodeText(HexUtil.toHex(resultCiphertext));
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				logBuffer.append("\n************建立安全通道************\n获取随机数...");

			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "getRandom Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);

			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "getRandom: response");
				String result = null;
				try {
					result = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (result != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					// The parsed reply is the device's own random value, stored as randomB.
					Config.randomB = result;
					FileLogger.log(TAG, "random2 : " + result);
					// 会话密钥由两段随机数拼接后的摘要截取得到
					String randomSha256 = Sha256Util.sha256Hex(Config.randomA + Config.randomB);
					// A null digest makes this listener return false without notifying the
					// callback or marking the session ready.
					if (randomSha256 != null) {
						// With the 64-character hex digest d0..d63, desKey takes d0..d31 and
						// macKey takes d16..d47. The two keys therefore share characters d16..d31.
						String part1 = randomSha256.substring(0, 32);
						String part2 = randomSha256.substring(16, 48);
						logBuffer.append("\n获取随机数成功");
						FileLogger.log(TAG, "**************安全通道建立完成*************");
						logBuffer.append("\n**************安全通道建立完成*************");
						// sessionReady is set only here, and the state listener clears it on
						// states 0 and 6.
						Config.sessionReady = true;
						bundle.putString("logText", logBuffer.toString());
						Config.desKey = part1;
						Config.macKey = part2;
						// commandMap is private and only created empty in initDevice, so this
						// lookup yields null and clears currentCommand. The next card operation
						// then builds its own parser.
						currentCommand = commandMap.get("current_cmd");
						// The link is dropped once the keys are stored, and this success path
						// reports nothing to the callback.
						device.disconnect();
						return true;
					} else {
						return false;
					}

				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});

	}

	private void registerListener() {
		device.setConnectionListener(new ConnectionManager.ConnectionListener() {
			@Override
			public void onConnected() {
				// Same lookup as after the handshake: it yields null and clears currentCommand
				// whenever a connection is made.
				currentCommand = commandMap.get("current_cmd");
			}

			@Override
			public void onReconnect() {
				// Each reconnect stops scanning and reruns the whole handshake from
				// fetchDeviceInfo with 15000 as type. The first and third steps use that value as
				// their timeout. The callback field is passed, so failures reach a callback only
				// if that field is non-null.
				cancelCommand();
				fetchDeviceInfo(callback, 15000);
			}
		});
	}

	private void initDevice() {
		// The device is paused before the command map is created; the constructor resumes it
		// through clearDevice after startDevice.
		device.pause();
		commandMap = new HashMap<>();
	}

	private void clearDevice() {
		// Counterpart of the pause in initDevice; the constructor calls it after startDevice.
		device.resume();
	}

	private void notifyResult(CommandCallback callback, int status) {
		// Scanning is stopped on every failure before the report is built. The message starts as
		// the static ResponseParser.Status.message, which only the CODE_ERROR branch translates;
		// the other listed codes replace it with fixed text.
		device.stopScan();
		String message = ResponseParser.Status.message;
		switch (status) {
            case CODE_TIMEOUT: {
                message = "超时";
                break;
            }
            case CODE_CONNECTING: {
                message = "正在连接，请稍后";
                break;
            }
            case CODE_EXCEPTION: {
                message = "数据异常";
                break;
            }
            case CODE_PLEASE: {
                message = "请稍后";
                break;
            }
            case CODE_ERROR: {
                // Known status strings map to fixed texts. An unknown non-null string, for example
                // "1234", passes through unchanged as the message, and a null one becomes the
                // generic failure text.
                if (message != null) {
                    switch (message) {
						case "0000": {
							message = "设备异常，请重启";
							break;
						}
						case "0001": {
							message = "设备异常";
							break;
						}
						case "0002": {
							message = "数据加密异常";
							break;
						}
                        case "6d00": {
                            message = "INS不支持或错误";
                            break;
                        }
                        case "6e00": {
                            message = "CLA不支持或错误";
                            break;
                        }
                        case "6f01":
                            message = "未知错误";
                            break;
                        case "6f02":
                            message = "设备内存空间不足";
                            break;
                        case "6f03":
                            message = "参数错误";
                            break;
                        case "6f04":
                            message = "没有权限";
                            break;
                        case "6f05":
                            message = "设备低电";
                            break;
                        case "6f06":
                            message = "请插卡或挥卡";
                            break;
                        case "9101":
                            message = "交易终止，服务不支持";
                            break;
                        case "9102":
                            message = "交易拒绝";
                            break;
                        case "9103":
                            message = "交易终止，询卡错误";
                            break;
                        case "9104":
                            message = "没有记录";
                            break;
                        case "9105":
                            message = "交易终止，卡错误";
                            break;
                        case "9106":
                            message = "GPO重试";
                            break;
                        case "9107": {
                            message = "不支持该卡";
                            break;
                        }
                        case "9108": {
                            message = "卡被拔出，读卡失败";
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    message = "操作失败";
                }
                break;
            }
            case CODE_DEVICE_FAILED: {
                message = "获取设备信息异常";
                break;
            }
            case CODE_DEVICE_DISCONNECTED: {
                message = "设备未连接";
                break;
            }
        }
		// The bundle carries the code, the chosen message twice (as "message" and "logText"), and
		// the static numeric ResponseParser.Status.code as it stands at this moment.
		Bundle result = new Bundle();
		result.putInt("code", status);
		result.putString("message", message);
		result.putInt("error_integer", ResponseParser.Status.code);
		result.putString("logText", message);
		// With a null callback, the failure has no effect beyond the stopped scan.
		if (callback != null) {
			callback.onFailure(result);
		}
	}



	static String getTag() {
		// Package-level access to the log tag.
		return TAG;
	}

	/**
	 * <p>
	 * Function: 读24卡
	 * </p>
	 * 
	 * @param command
	 *            指令数据，至少3字节
	 */
	public void readCard24Block(byte[] command, final CommandCallback callback) {
		// A null command, or one shorter than three bytes, is refused with CODE_ERROR before
		// anything is sent. The parser left in currentCommand is reused whatever its class, and a
		// PowerCommandParser is created only when none is held.
		if (command != null && command.length >= 3) {
			if (currentCommand == null) {
				currentCommand = new PowerCommandParser();
			}
			currentCommand.payload = PowerCommandParser.buildSignCommand(command);
			device.sendCommand(currentCommand, new DataListener() {
				@Override
				public void onStart() {
					// callback.onStart and onSuccess are called without a null check, so every
					// public card operation needs a non-null callback.
					callback.onStart();
				}

				@Override
				public void onTimeout() {
					FileLogger.log(TAG, "cmdCard24Read Timeout ");
					cancelCommand();
					notifyResult(callback, CODE_TIMEOUT);
				}

				@Override
				public void onProgress(int progress) {
				}

				@Override
				public boolean onResponse(byte[] response, String readLine) {
					FileLogger.log(TAG, "cmdCard24Read: response");
					String data = null;
					try {
						// A parse exception reports CODE_EXCEPTION. A null result reports
						// CODE_ERROR, whose text depends on ResponseParser.Status.message.
						data = (String) currentCommand.parse(response);
					} catch (Exception e) {
						e.printStackTrace();
						notifyResult(callback, CODE_EXCEPTION);
						return true;
					}
					if (data != null) {
						Bundle bundle = new Bundle();
						// On success the bundle holds the raw reply as hex under "response" and
						// the parsed string under "data".
						bundle.putString("response", HexUtil.toHex(response));
						FileLogger.log(TAG, "data : " + data);
						bundle.putString("data", data);
						callback.onSuccess(bundle);
						return true;
					} else {
						notifyResult(callback, CODE_ERROR);
						return true;
					}

				}
			});
		} else {
			notifyResult(callback, CODE_ERROR);
		}

	}

	/**
	 * <p>
	 * Function: 读24卡
	 * </p>
	 * 
	 * @param command
	 *            指令数据，至少3字节
	 */
	public void readCard24Raw(byte[] command, final CommandCallback callback) {
		// Same length check and flow as readCard24Block; only the payload differs, built by
		// buildVerifyCommand.
		if (command != null && command.length >= 3) {
			if (currentCommand == null) {
				currentCommand = new PowerCommandParser();
			}
			currentCommand.payload = PowerCommandParser.buildVerifyCommand(command);
			device.sendCommand(currentCommand, new DataListener() {
				@Override
				public void onStart() {
					callback.onStart();
				}

				@Override
				public void onTimeout() {
					FileLogger.log(TAG, "cmdCard24Read Timeout ");
					cancelCommand();
					notifyResult(callback, CODE_TIMEOUT);
				}

				@Override
				public void onProgress(int progress) {
				}

				@Override
				public boolean onResponse(byte[] response, String readLine) {
					FileLogger.log(TAG, "cmdCard24Read: response");
					String data = null;
					try {
						data = (String) currentCommand.parse(response);
					} catch (Exception e) {
						e.printStackTrace();
						notifyResult(callback, CODE_EXCEPTION);
						return true;
					}
					if (data != null) {
						Bundle bundle = new Bundle();
						bundle.putString("response", HexUtil.toHex(response));
						FileLogger.log(TAG, "data : " + data);
						bundle.putString("data", data);
						callback.onSuccess(bundle);
						return true;
					} else {
						notifyResult(callback, CODE_ERROR);
						return true;
					}

				}
			});
		} else {
			notifyResult(callback, CODE_ERROR);
		}

	}

	/**
	 * <p>
	 * Function: 读24卡
	 * </p>
	 */
	public void readCard24Offset(byte[] command, int page, final CommandCallback callback) {
		// Unlike the two methods above, this one does no null or length check on command before
		// building the encrypted payload for the given page.
		if (currentCommand == null) {
			currentCommand = new PowerCommandParser();
		}
		currentCommand.payload = PowerCommandParser.buildEncryptedCommand(page, command);
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCard24Read Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCard24Read: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * <p>
	 * Function: 激活卡
	 * </p>
	 * 
	 * @param command
	 *            卡类型编号
	 */
	public void activateCard(final String command, final CommandCallback callback) {
		// The card-type string selects the parser class: "01", "02", "04" and any unlisted string
		// use TextResponseParser, "03" uses PowerCommandParser and "05" uses RangeCommandParser. A
		// null command throws NullPointerException from the string switch before anything is sent.
		switch (command) {
			case "01":
			case "02": {
				currentCommand = new TextResponseParser();
				break;
			}
			case "04": {
				currentCommand = new TextResponseParser();
				break;
			}
			case "03": {
				currentCommand = new PowerCommandParser();
				break;
			}
			case "05": {
				currentCommand = new RangeCommandParser();
				break;
			}
			default:
				currentCommand = new TextResponseParser();
		}

		// The payload is always built by TextResponseParser.encodeText from the type string,
		// whichever parser class was chosen.
		currentCommand.payload = TextResponseParser.encodeText(command);
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCardActive Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCardActive: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					// Only a TextResponseParser is dropped after success. A PowerCommandParser or
					// RangeCommandParser from "03" or "05" stays in currentCommand and is reused
					// by later operations that create a parser only when the field is null, for
					// example readCard24Page after activating "03".
					if (currentCommand instanceof TextResponseParser) {
						currentCommand = null;
					}
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * <p>
	 * Function: 发送CPU指令
	 * </p>
	 * 
	 * @param command
	 *            CPU APDU
	 */
	public void sendCpuCommand(byte[] command, int type, final CommandCallback callback) {
		// Wraps the APDU with buildWrappedCommand and sets type as the parser's timeout. That
		// timeout stays on the parser for later calls that reuse it.
		if (currentCommand == null) {
			currentCommand = new WrappedCommandParser();
		}
		currentCommand.payload = WrappedCommandParser.buildWrappedCommand(command);
		currentCommand.timeout = type;
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCardCpu Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCardCpu: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * <p>
	 * Function: CPU卡复位
	 * </p>
	 */
	public void resetCpuCard(final CommandCallback callback) {
		// Sends an empty wrapped payload and, unlike sendCpuCommand, leaves the parser's timeout
		// unchanged.
		if (currentCommand == null) {
			currentCommand = new WrappedCommandParser();
		}
		currentCommand.payload = WrappedCommandParser.emptyPayload();
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCardCpuReset Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCardCpuReset: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					// The first two characters of the parsed string are dropped, so a parsed
					// "00ABCD" is delivered as "ABCD". A value shorter than two characters makes
					// substring throw, and this happens outside the parse try block.
					bundle.putString("data", data.substring(2));
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * <p>
	 * Function: 卡去活
	 * </p>
	 */
	public void deactivateCard(final CommandCallback callback) {
		// Always installs a new TextResponseParser, replacing any held parser, so later operations
		// that reuse the field start from this one.
		currentCommand = new TextResponseParser();
		currentCommand.payload = TextResponseParser.emptyPayload();
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCardDeActive Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCardDeActive: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	public void connectDevice(String id) {
		// The second argument to connectTo is always false here.
		device.connectTo(id, false);
	}

	public void disconnectDevice() {
		// Stops the ConnectionManager's service; the handshake path calls device.disconnect
		// instead.
		device.stopService();
	}

	public String getDeviceId() {
		return device.getAddress();
	}

	public boolean isConnected() {
		return device.isConnected();
	}

	public void setConnectionListener(final CommandCallback callback) {
		// Maps connection states to callback results. State 3 is the only success, states 0, 2, 5
		// and 6 fail with codes 0, 2, 1 and 8, and any other state is ignored. States 0 and 6 also
		// clear Config.sessionReady, so the session is not treated as ready again until a
		// handshake sets the flag.
		device.setStateListener(new ConnectionManager.StateListener() {
			@Override
			public void onStateChanged(int state) {
				Bundle bundle = new Bundle();
				switch (state) {
					case 0: {
						// The failure bundles built here hold only "code" and carry no message
						// text.
						bundle.putInt("code", 0);
						callback.onFailure(bundle);
						Config.sessionReady = false;
						FileLogger.log(TAG, "连接失败");
						break;
					}
					case 2: {
						bundle.putInt("code", 2);
						callback.onFailure(bundle);
						break;
					}
					case 3: {
						// Success passes an empty bundle.
						callback.onSuccess(bundle);
						break;
					}
					case 5: {
						bundle.putInt("code", 1);
						callback.onFailure(bundle);
						break;
					}
					case 6: {
						bundle.putInt("code", 8);
						callback.onFailure(bundle);
						Config.sessionReady = false;
						FileLogger.log(TAG, "断开连接");
						break;
					}
				}
			}

		});
	}

	public void startDevice() {
		device.start();
	}

	// 取消命令
	public void cancelCommand() {
		// Cancelling is done by stopping device scanning; every timeout handler calls this before
		// reporting.
		device.stopScan();
	}

	public void releaseDevice() {
		// Restarts scanning, the reverse of cancelCommand.
		device.startScan();
	}

	/**
	 * <p>
	 * Function: 清除102卡数据
	 * </p>
	 * 
	 * @param position
	 *            区域名称编号
	 * @param addr
	 *            起始地址
	 * @param len
	 *            长度
	 */
	public void eraseCard102(int position, int addr, int len, final CommandCallback callback) {
		// The position picks the single flag byte sent with len. Position 0 uses the element at
		// index 3 of the array that ByteUtil2.intToBytes returns for addr, positions 1 and 2 use
		// the fixed values 0x16 and 0x5C, and any other position sends 0. For positions 1 and 2,
		// addr is ignored.
		byte flag = 0;
		switch (position) {
			case 0:
				flag = ByteUtil2.intToBytes(addr)[3];
				break;
			case 1:
				flag = 0x16;
				break;
			case 2:
				flag = 0x5C;
				break;
			default:
				break;
		}
		// Reuses any held parser; a ChannelCommandParser is created only when currentCommand is
		// null.
		if (currentCommand == null) {
			currentCommand = new ChannelCommandParser();
		}
		currentCommand.payload = ChannelCommandParser.buildChannelCommand(flag, len);
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCard102Erase Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCard102Erase: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * <p>
	 * Function: 读102卡数据
	 * </p>
	 * 
	 * @param position
	 *            区域名称编号
	 * @param addr
	 *            起始地址
	 * @param len
	 *            长度
	 */
	public void readCard102(int position, int addr, int len, final CommandCallback callback) {
		// 按区域换算地址，未知区域地址置零
		switch (position) {
			case 0:
				break;
			// Position 1 adds 0x16, so addr 4 becomes 0x1A (26). Position 2 adds 0x5C, so addr
			// 0x10 becomes 0x6C (108).
			case 1:
				addr += 0x16;
				break;
			case 2:
				addr += 0x5C;
				break;
			default:
				addr = 0;
				break;
		}
		if (currentCommand == null) {
			currentCommand = new ChannelCommandParser();
		}
		// len is passed unchanged; only addr is adjusted.
		currentCommand.payload = ChannelCommandParser.buildStatusCommand(addr, len);
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCard102ReadData Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCard102ReadData: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;

				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * <p>
	 * Function: 校验102卡密码
	 * </p>
	 * 
	 * @param type
	 *            类型
	 * @param command
	 *            密码
	 */
	public void verifyCard102Pwd(byte type, byte[] command, final CommandCallback callback) {
		if (currentCommand == null) {
			currentCommand = new ChannelCommandParser();
		}
		// type and the password bytes go straight to buildDataCommand, with no address mapping.
		currentCommand.payload = ChannelCommandParser.buildDataCommand(type, command);
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCard102VerifyPwd Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCard102VerifyPwd: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * <p>
	 * Function: 写102卡数据
	 * </p>
	 * 
	 * @param position
	 *            区域名称编号
	 * @param addr
	 *            起始地址
	 * @param command
	 *            数据
	 */
	public void writeCard102(int position, int addr, byte[] command, final CommandCallback callback) {
		// 按区域换算地址，未知区域地址置零
		switch (position) {
			case 0:
				break;
			case 1:
				addr += 0x16;
				break;
			// Uses the same area offsets as readCard102: position 2 with addr 0 writes from 0x5C,
			// and an unknown position writes from 0.
			case 2:
				addr += 0x5C;
				break;
			default:
				addr = 0;
				break;
		}
		if (currentCommand == null) {
			currentCommand = new ChannelCommandParser();
		}
		// No separate length is passed; the data array supplies it.
		currentCommand.payload = ChannelCommandParser.buildWriteCommand(addr, command);
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCard102WriteData Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCard102WriteData: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});

	}

	/**
	 * <p>
	 * Function: 1608读配置区
	 * </p>
	 */
	public void readCard1608ConfigZone(final CommandCallback callback) {
		// Sends the fixed empty read command, reusing any held parser or creating a
		// ReadCommandParser.
		if (currentCommand == null) {
			currentCommand = new ReadCommandParser();
		}
		currentCommand.payload = ReadCommandParser.emptyCommand();
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCard1608ReadConfigZone Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCard1608ReadConfigZone: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * <p>
	 * Function: 1608读用户区
	 * </p>
	 * 
	 * @param block
	 *            块号
	 */
	public void readCard1608UserZone(int block, final CommandCallback callback) {
		if (currentCommand == null) {
			currentCommand = new ReadCommandParser();
		}
		// block goes unchanged to buildReadCommand, with no range check here.
		currentCommand.payload = ReadCommandParser.buildReadCommand(block);
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCard1608ReadUserZone Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCard1608ReadUserZone: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * <p>
	 * Function: 1608卡验证密码
	 * </p>
	 * 
	 * @param block
	 *            块号
	 * @param command
	 *            密码
	 */
	public void verifyCard1608Pwd(int block, byte[] command, final CommandCallback callback) {
		if (currentCommand == null) {
			currentCommand = new ReadCommandParser();
		}
		// The password is packed together with the block number by
		// ReadCommandParser.buildWriteCommand.
		currentCommand.payload = ReadCommandParser.buildWriteCommand(block, command);
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCard1608VerifyPwd Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCard1608VerifyPwd: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * <p>
	 * Function: 1608写用户区
	 * </p>
	 * 
	 * @param block
	 *            块号
	 * @param addr
	 *            起始地址
	 * @param command
	 *            要写入的数据
	 */
	public void writeCard1608UserZone(final int block, final int addr, byte[] command, final CommandCallback callback) {
		if (currentCommand == null) {
			currentCommand = new ReadCommandParser();
		}
		// block, start address and data go to buildBlockCommand without any checks here.
		currentCommand.payload = ReadCommandParser.buildBlockCommand(block, addr, command);
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCard1608WriteUserZone Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCard1608WriteUserZone: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * <p>
	 * Function: 读24卡
	 * </p>
	 * 
	 * @param addr
	 *            地址
	 * @param len
	 *            长度
	 */
	public void readCard24(int addr, int len, final CommandCallback callback) {
		if (currentCommand == null) {
			currentCommand = new RangeCommandParser();
		}
		// Reuses any held parser or creates a RangeCommandParser, then sends addr and len through
		// buildRangeCommand.
		currentCommand.payload = RangeCommandParser.buildRangeCommand(addr, len);
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCard24Read Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCard24Read: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * <p>
	 * Function: 写24卡
	 * </p>
	 * 
	 * @param write
	 *            写内容
	 * @param addr
	 *            地址
	 */
	public void writeCard24(byte[] write, int addr, final CommandCallback callback) {
		if (currentCommand == null) {
			currentCommand = new RangeCommandParser();
		}
		// Argument order differs: the data comes first in this method's signature but second in
		// buildDataCommand.
		currentCommand.payload = RangeCommandParser.buildDataCommand(addr, write);
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCard24Write Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCard24Write: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "writeData : " + data);
					// Unlike the read operations, the parsed result is delivered under "writeData"
					// rather than "data".
					bundle.putString("writeData", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * 读24卡
	 */
	public void readCard24Page(int page, final CommandCallback callback) {
		if (currentCommand == null) {
			currentCommand = new PowerCommandParser();
		}
		// Builds the page request with buildPowerCommand. After activateCard("03"), the
		// PowerCommandParser it left in currentCommand is reused here.
		currentCommand.payload = PowerCommandParser.buildPowerCommand(page);
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCard24Read Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCard24Read: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

	/**
	 * <p>
	 * Function: 读24卡
	 * </p>
	 */
	public void readCard24Info(final CommandCallback callback) {
		if (currentCommand == null) {
			currentCommand = new PowerCommandParser();
		}
		// Sends PowerCommandParser's fixed empty command, and the parsed string is delivered
		// unchanged.
		currentCommand.payload = PowerCommandParser.emptyCommand();
		device.sendCommand(currentCommand, new DataListener() {
			@Override
			public void onStart() {
				callback.onStart();
			}

			@Override
			public void onTimeout() {
				FileLogger.log(TAG, "cmdCard24Read Timeout ");
				cancelCommand();
				notifyResult(callback, CODE_TIMEOUT);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public boolean onResponse(byte[] response, String readLine) {
				FileLogger.log(TAG, "cmdCard24Read: response");
				String data = null;
				try {
					data = (String) currentCommand.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
					notifyResult(callback, CODE_EXCEPTION);
					return true;
				}
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putString("response", HexUtil.toHex(response));
					FileLogger.log(TAG, "data : " + data);
					bundle.putString("data", data);
					callback.onSuccess(bundle);
					return true;
				} else {
					notifyResult(callback, CODE_ERROR);
					return true;
				}

			}
		});
	}

}
