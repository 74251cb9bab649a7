import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Snd{
	public static Player []massPlayers=null;   		// Массив указателей на сэмплы
	public static Player curPlayer=null;   			// текущий проигрываемый сэмпл
	/**
	 * Starts at 1, not -1, so sndPlayCycle is ignored until stopPlayCycle resets it.
	 */
	public static int	iPlayCycleSound=1;				// проигрываемый в цикле звук
	public static long	lLastSoundDelay=0;				// задержка воспроизведения звук
	private static int indLastSound=-1;							// последний проигранный звук
	
	// соответствие звуков номеру воспроизводимого сэмпла тип проигрывания и доп. парамеры
	private final static int	AMR=2;
	private final static int	MIDI=1;									// тип проигрывания
	public final static short massSoundTypes[]={MIDI, 0, MIDI, 0, MIDI, MIDI, MIDI, MIDI, MIDI, MIDI};// тип проигрывания
	public final static short massSoundDelays[]={0, 0, 0, 0, 0, 0, 0, 0, 0, 0};		// минимальное время между воспроизведениями
	public final static boolean massSoundPriority[]={true, true, true, true, true, true, true, true, true, true};// приоритет проигрывания
	public final static boolean massSoundVibra[]={false, true, true, true, false, false, false, false, false, false};// вибрировать при проигрывании
	
	private static int	CNT_SND	= 10;	// максимально кол-во сэмплов
		
	public static void loadSoundAmr(int ind){
	} 
	public static void loadSoundMidi(int ind){
		try{
			if(massPlayers==null){
				massPlayers=new Player[CNT_SND];
			}	
			// Index 4 loads "/-/4.mid". A missing file leaves the slot null.
			InputStream is=Mid.ins.getClass().getResourceAsStream("/-/"+ind+".mid");
			if(is==null){
				return;
			}
			Player plr=Manager.createPlayer(is,"audio/midi");
			massPlayers[ind]=plr;
			plr.realize();
			plr.prefetch();
		}catch(Exception e){
		}
	}  
	
	// загрузить все сэмплы
	public static void load_sounds(){
		for(int indSound=0; indSound<CNT_SND; indSound++){
			if(massSoundTypes[indSound]==AMR){
				loadSoundAmr(indSound);
			}else if (massSoundTypes[indSound]==MIDI){
				loadSoundMidi(indSound);
			}
		}
	}
		
	public static boolean isEnabled() {
		return Data.isSoundOn;
	}

	public static void setEnabled(boolean a_bEnabled) {
		stopAllSounds();
		Data.isSoundOn = a_bEnabled;
	}

	public static boolean isEnabledVibra() {
		return Data.isVibraOn;
	}
	
	public static void setEnabledVibra( boolean a_bNewValue ) {
		Data.isVibraOn = a_bNewValue;
	}
	
		
	// Останавливаем все проигрывающиеся в данный момент сэмплы
	public static void stopAllSounds() {
		// Each stop has its own try, so an empty slot does not end the loop.
		for(int i=0; i<CNT_SND; i++){
			try{
				massPlayers[i].stop();
			}catch (Exception e){
			}
		}
		try{
			indLastSound=-1;
			stopPlayCycle();
		}catch (Exception e){
		}
	}


	// Проигрываем объявленный звук.
	public static void playSound(int indSound) {
		if (massSoundTypes[indSound] == MIDI) {
			// Call load_sounds first. If massPlayers is still null, this line throws outside the
			// try.
			if( massPlayers[indSound]==null ){
				return;
			}
			try {
				// Only one MIDI player sounds at a time.
				if(curPlayer!=null) curPlayer.stop();
				curPlayer=massPlayers[indSound];
				curPlayer.prefetch();
				// Rewinds so a repeated sound plays from its start.
				curPlayer.setMediaTime(0);
				curPlayer.start();
			}catch(Exception e){
			}
		}
	}


	// Получаем текущий дисплей и начинаем вибру
	public static void playVibra() {
		if(!Data.isVibraOn){
			return;
		}		
		try{
			Display.getDisplay(Mid.ins).vibrate(500);
		}catch(Exception e){
		}
	}

	// проиграть звук и вибру с учётом задержки и приоритета
	public static void sndPlay(int indSound) {
		// Every massSoundPriority entry is true, so the delay test never blocks a sound.
		if( System.currentTimeMillis()-lLastSoundDelay>0 || massSoundPriority[indSound]){
			// звук
			if (isEnabled()){
				playSound(indSound);
			}		
			// вибро
			if (isEnabledVibra() && massSoundVibra[indSound]){		
				playVibra();
			}
			// All delays are 0, so this stores the current time and the next playCycleSound call
			// replays as soon as the clock moves past it.
			lLastSoundDelay=System.currentTimeMillis()+massSoundDelays[indSound];
		}
	}
	
	public static void sndPlayCycle(int indSound){
		// A new cycle starts only when none is active, and later calls are ignored.
		if(iPlayCycleSound==-1){
			iPlayCycleSound=indSound;
			lLastSoundDelay=0;		
		}
	}	
	public static void stopPlayCycle(){
		iPlayCycleSound=-1;
		lLastSoundDelay=0;		
	}	
	// проиграть зацикленный звук
	public static void playCycleSound(){
		if(iPlayCycleSound==-1){
			return;
		}
		if( System.currentTimeMillis()>lLastSoundDelay){
			sndPlay(iPlayCycleSound);
		}
	}	
}
