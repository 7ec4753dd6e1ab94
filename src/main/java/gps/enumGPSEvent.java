/*
 * Lists GPS and device events, each with a fixed numeric eventID, converts an ID back to its
 * constant, and maps an ID to the event code string reported for that event.
 */
package gps;

public enum enumGPSEvent 
{
	UNDEFINED(-1),	
	HEARTBEAT(0),
	IGNITION_ON(1),
	IGNITION_OFF(2),
	MOVING(3),
	IDLING_START(4),
	IDLING_END(5),
	STOPPED(6),
	TRAVEL_START(7),
	TRAVEL_STOP(8),
	SPEEDING_START(9),
	SPEEDING_END(10),
	UNPLUGGED(11),
	POWERUP(12),
	BATTERY_LEVEL_DOWN(13),
	PING_REQUESTED(14),
	GPS_PROV_DISABLED(15),
	GPS_PROV_ENABLED(16),
	NETWORK_PROV_DISABLED(17),
	NETWORK_PROV_ENABLED(18),
	BOOT_COMPLETED(19),
	TURNBYTURN(20),
	LOGIN(21),
	LOGOUT(22),
	POI_IN(23),
	POI_OUT(24),
	GPS_LOST(25),
	GPS_FOUND(26),
	ECM_READER_CONNECTED(27),
	ECM_READER_DISCONNECTED(28),
	IN_COVERAGE(29),
	OUT_COVERAGE(30),
	WIFI_CONNECTED(31),
	WIFI_DISCONNECTED(32),
	MOBILE_DATA_CONNECTED(33),
	MOBILE_DATA_DISCONNECTED(34),
	MANUAL_PASSENGER_COUNTER(35);


	 /**
	  * Holds each constant's number from its declaration, e.g. POI_IN is 23; both fromInteger and
	  * GetEventCode key on this value.
	  */
	 public int eventID = 0;
	 private enumGPSEvent(final int e){ eventID = e;}
	 public int getEventID() {return eventID;}
	 public String getEventID_AsString() {return String.valueOf(eventID);}
	 /**
	  * Searches values() in order, so an ID with no constant, such as 99, yields UNDEFINED rather
	  * than null.
	  */
	 public static enumGPSEvent fromInteger(int x) {
		 for(enumGPSEvent type : values()) {
			 if(type.eventID == x) 
				 {return type;}
		 }
		 return enumGPSEvent.UNDEFINED;
	 }
	 
	 /**
	  * Takes the numeric eventID, not the constant. Any ID without a case, including -1 for
	  * UNDEFINED, returns "00".
	  */
	 public static String GetEventCode(int pEventID)
	 {
		 String r = "00";
		 switch(pEventID)
		 {
			 	case  0: r = "48"; break;
				case  1: r = "01"; break;
				case  2: r = "02"; break;
				case  3: r = "03"; break;
				case  4: r = "45"; break;
				case  5: r = "52"; break;
				case  6: r = "05"; break;
				case  7: r = "08"; break;
				case  8: r = "09"; break;
				case  9: r = "38"; break;
				case 10: r = "34"; break;
				case 11: r = "43"; break;
				case 12: r = "06"; break;
				case 13: r = "46"; break;
				case 14: r = "07"; break;
				case 15: r = "157"; break;
				case 16: r = "158"; break;
				case 17: r = "159"; break;
				case 18: r = "160"; break;
				case 19: r = "161"; break;
				// Because MOVING (3) and TURNBYTURN (20) share "03", a code cannot always be
				// mapped back to a single event.
				case 20: r = "03"; break; //TURNBYTURN IS REPORTED AS 03=MOVING
				case 21: r = "162"; break;
				case 22: r = "163"; break;
			 	case 23: r = "74"; break;
			 	case 24: r = "75"; break;
			 	case 25: r = "81"; break;
			 	case 26: r = "80"; break;
			 	case 27: r = "178"; break;
			 	case 28: r = "179"; break;
			 	case 29: r = "94"; break;
			 	case 30: r = "95"; break;
			 	case 31: r = "180"; break;
			 	case 32: r = "181"; break;
			 	case 33: r = "182"; break;
			 	case 34: r = "183"; break;
			 	case 35: r = "186"; break;
		 }

		 return r;
	 }
	  
}
