/*
 * Serves user-interface text for a support center in eleven languages from one table that is built
 * once, when the class loads. Each key constant names one row. The private put helper fills a row
 * by matching its arguments, in order, to the language code array. localizedString looks a key up
 * in the active language, then in English, and if both are missing it returns the key itself. The
 * active language is worked out lazily from the JVM default locale and cached in a static field
 * until setLanguage replaces it or resetToDefault clears it. localizedState turns raw ticket state
 * strings into badge labels through a second table.
 */
package com.bellaren.sdk.support;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Manages localized strings for the Support Center UI.
 *
 * Provides localized strings for 11 languages: English (default), German,
 * Spanish, French, Italian, Portuguese, Hungarian, Japanese, Korean, Croatian,
 * and Slovenian.
 */
public class SupportLocalizationManager {

    // ── Localization Keys ───────────────────────────────────────────────────────

    // FAQ screen
    public static final String KEY_FAQ_TITLE = "faq_title";
    /**
     * Every KEY_ value is also the visible fallback: if a key has no row, localizedString returns
     * the key text itself, so a missing row appears on screen as, for example, search_hint.
     */
    public static final String KEY_SEARCH_HINT = "search_hint";
    public static final String KEY_CONTACT_US = "contact_us";
    public static final String KEY_CHAT_WITH_US = "chat_with_us";
    public static final String KEY_MY_TICKETS = "my_tickets";
    public static final String KEY_NO_RESULTS = "no_results";

    // Tickets list screen
    public static final String KEY_NEW_REQUEST = "new_request";
    public static final String KEY_DESCRIBE_ISSUE_HINT = "describe_issue_hint";
    public static final String KEY_NO_TICKETS = "no_tickets";
    public static final String KEY_ERROR_GENERIC = "error_generic";

    // Chat screen
    public static final String KEY_SEND = "send";
    public static final String KEY_MESSAGE_HINT = "message_hint";
    public static final String KEY_SEND_FAILED = "send_failed";
    public static final String KEY_YOU = "you";
    public static final String KEY_SUPPORT_TEAM = "support_team";
    public static final String KEY_ATTACHMENT = "attachment";
    public static final String KEY_TICKET_CLOSED = "ticket_closed";
    public static final String KEY_EMPTY_MESSAGE = "empty_message";
    public static final String KEY_CLOSE = "close";

    // Attachment picker & validation
    public static final String KEY_ATTACH_IMAGE = "attach_image";
    public static final String KEY_ATTACH_FILE = "attach_file";
    public static final String KEY_ATTACH_PHOTO_LIBRARY = "attach_photo_library";
    public static final String KEY_ATTACH_BROWSE_FILES = "attach_browse_files";
    public static final String KEY_REMOVE_IMAGE = "remove_image";
    public static final String KEY_IMAGE_TOO_LARGE = "image_too_large";
    public static final String KEY_IMAGE_FAILED = "image_failed";
    public static final String KEY_FILE_TOO_LARGE = "file_too_large";
    public static final String KEY_FILE_FAILED = "file_failed";

    // State badges
    public static final String KEY_STATE_NEW = "state_new";
    /**
     * localizedState reaches these badge keys by mapping server state strings such as
     * waiting-for-agent through STATE_KEYS.
     */
    public static final String KEY_STATE_WAITING_FOR_AGENT = "state_waiting_for_agent";
    public static final String KEY_STATE_AGENT_REPLIED = "state_agent_replied";
    public static final String KEY_STATE_RESOLVED = "state_resolved";
    public static final String KEY_STATE_REJECTED = "state_rejected";
    /**
     * state_unknown is the only state key with no STATE_KEYS entry; localizedState uses it for any
     * state it cannot map.
     */
    public static final String KEY_STATE_UNKNOWN = "state_unknown";

    // Rating dialog
    public static final String KEY_RATING_TITLE = "rating_title";
    public static final String KEY_RATING_REASK_TITLE = "rating_reask_title";
    public static final String KEY_RATING_SUBMIT = "rating_submit";
    public static final String KEY_RATING_FEEDBACK_TITLE = "rating_feedback_title";
    public static final String KEY_RATING_FEEDBACK_HINT = "rating_feedback_hint";
    public static final String KEY_RATING_SKIP = "rating_skip";
    public static final String KEY_RATING_THANKS = "rating_thanks";

    // Beta feedback
    public static final String KEY_BETA_TITLE = "beta_title";
    public static final String KEY_BETA_SUBTITLE = "beta_subtitle";
    public static final String KEY_BETA_TAG_BUGS = "beta_tag_bugs";
    public static final String KEY_BETA_TAG_TOO_HARD = "beta_tag_too_hard";
    public static final String KEY_BETA_TAG_TOO_EASY = "beta_tag_too_easy";
    public static final String KEY_BETA_TAG_CONFUSING = "beta_tag_confusing";
    public static final String KEY_BETA_TAG_SLOW = "beta_tag_slow";
    public static final String KEY_BETA_TAG_LOVE_IT = "beta_tag_love_it";
    public static final String KEY_BETA_HINT = "beta_hint";
    public static final String KEY_BETA_NOT_NOW = "beta_not_now";
    public static final String KEY_BETA_THANKS = "beta_thanks";

    // Message list
    public static final String KEY_MESSAGES_UNAVAILABLE = "messages_unavailable";

    // ── Languages ────────────────────────────────────────────────────────────

    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Sets the column order of every row: the n-th string passed to put is stored under LANGS[n],
     * so English must stay first and each put call must list its translations in exactly this
     * order. Adding a language here means adding one value at the same position in every put call;
     * a row without that value falls back to English.
     */
    private static final String[] LANGS = {"en", "de", "es", "fr", "it", "pt", "hu", "ja", "ko", "hr", "sl"};

    /**
     * Used for membership tests by isLanguageSupported and, through it, by normalize. The linked
     * set keeps LANGS order, but this class only calls contains on it.
     */
    private static final Set<String> SUPPORTED = new LinkedHashSet<String>(Arrays.asList(LANGS));

    /**
     * Maps each key to a map from language code to text. It must be declared above the static
     * block, because Java runs static initializers in textual order and put writes into this map.
     * If the declaration moved below the block, the map would still be null when put runs and
     * class initialization would fail.
     */
    private static final Map<String, Map<String, String>> STRINGS = new HashMap<String, Map<String, String>>();

    /**
     * Maps a server ticket state, in lower case with hyphens, to a state key. It is filled at the
     * end of the static block and follows the same declaration-order rule as STRINGS.
     */
    private static final Map<String, String> STATE_KEYS = new HashMap<String, String>();

    static {
        // FAQ screen
        put(KEY_FAQ_TITLE, "Help", "Hilfe", "Ayuda", "Aide", "Aiuto", "Ajuda",
                "Súgó", "ヘルプ", "도움말", "Pomoć", "Pomoč");
        put(KEY_SEARCH_HINT, "Search", "Suchen", "Buscar", "Rechercher",
                "Cerca", "Pesquisar", "Keresés", "検索", "검색", "Pretraži", "Iskanje");
        put(KEY_CONTACT_US, "Contact us", "Kontaktiere uns", "Contáctanos",
                "Nous contacter", "Contattaci", "Fale conosco", "Kapcsolatfelvétel",
                "お問い合わせ", "문의하기", "Kontaktirajte nas", "Kontaktirajte nas");
        put(KEY_CHAT_WITH_US, "Chat with us", "Chatte mit uns", "Chatea con nosotros",
                "Discuter avec nous", "Scrivici in chat", "Converse conosco",
                "Csevegés velünk", "チャットで相談", "채팅 상담",
                "Razgovarajte s nama", "Klepetajte z nami");
        put(KEY_MY_TICKETS, "My requests", "Meine Anfragen", "Mis solicitudes",
                "Mes demandes", "Le mie richieste", "Minhas solicitações",
                "Kéréseim", "お問い合わせ履歴", "내 문의", "Moji upiti", "Moji zahtevki");
        put(KEY_NO_RESULTS, "No results found", "Keine Ergebnisse gefunden",
                "No se encontraron resultados", "Aucun résultat trouvé", "Nessun risultato trovato",
                "Nenhum resultado encontrado", "Nincs találat", "検索結果がありません",
                "검색 결과가 없습니다", "Nema rezultata", "Ni rezultatov");

        // Tickets list screen
        put(KEY_NEW_REQUEST, "New request", "Neue Anfrage", "Nueva solicitud",
                "Nouvelle demande", "Nuova richiesta", "Nova solicitação",
                "Új kérés", "新規お問い合わせ", "새 문의", "Novi upit", "Nov zahtevek");
        put(KEY_DESCRIBE_ISSUE_HINT, "Describe your issue…", "Beschreibe dein Anliegen…",
                "Describe tu problema…", "Décrivez votre problème…",
                "Descrivi il tuo problema…", "Descreva seu problema…",
                "Írd le a problémát…", "お困りの内容をご記入ください…",
                "문제를 설명해 주세요…", "Opišite svoj problem…", "Opišite svojo težavo…");
        put(KEY_NO_TICKETS, "No requests yet", "Noch keine Anfragen",
                "Aún no hay solicitudes", "Aucune demande pour le moment",
                "Ancora nessuna richiesta", "Ainda não há solicitações",
                "Még nincsenek kérések", "お問い合わせはまだありません",
                "아직 문의가 없습니다", "Još nema upita", "Še ni zahtevkov");
        // The \n is a real line break, so the generic error shows on two lines in every language.
        put(KEY_ERROR_GENERIC, "Something went wrong.\nPlease try again.",
                "Etwas ist schiefgelaufen.\nBitte versuche es erneut.",
                "Algo salió mal.\nInténtalo de nuevo.",
                "Une erreur s'est produite.\nVeuillez réessayer.",
                "Qualcosa è andato storto.\nRiprova.",
                "Algo deu errado.\nTente novamente.",
                "Valami hiba történt.\nKérjük, próbáld újra.",
                "エラーが発生しました。\nもう一度お試しください。",
                "문제가 발생했습니다.\n다시 시도해 주세요.",
                "Nešto je pošlo po zlu.\nPokušajte ponovno.",
                "Nekaj je šlo narobe.\nPoskusite znova.");

        // Chat screen
        put(KEY_SEND, "Send", "Senden", "Enviar", "Envoyer", "Invia", "Enviar",
                "Küldés", "送信", "보내기", "Pošalji", "Pošlji");
        put(KEY_MESSAGE_HINT, "Write a message…", "Nachricht schreiben…",
                "Escribe un mensaje…", "Écrire un message…", "Scrivi un messaggio…",
                "Escreva uma mensagem…", "Írj egy üzenetet…", "メッセージを入力…",
                "메시지를 입력하세요…", "Napišite poruku…", "Napišite sporočilo…");
        put(KEY_SEND_FAILED, "Could not send your message.",
                "Deine Nachricht konnte nicht gesendet werden.",
                "No se pudo enviar tu mensaje.",
                "Votre message n'a pas pu être envoyé.",
                "Impossibile inviare il messaggio.",
                "Não foi possível enviar sua mensagem.",
                "Az üzenetet nem sikerült elküldeni.",
                "メッセージを送信できませんでした。",
                "메시지를 보내지 못했습니다.",
                "Vaša poruka nije poslana.",
                "Sporočila ni bilo mogoče poslati.");
        put(KEY_EMPTY_MESSAGE, "Please enter a message first.",
                "Bitte gib zuerst eine Nachricht ein.",
                "Escribe un mensaje primero.",
                "Veuillez d'abord saisir un message.",
                "Scrivi prima un messaggio.",
                "Escreva uma mensagem primeiro.",
                "Kérjük, először írj egy üzenetet.",
                "メッセージを入力してください。",
                "메시지를 입력해 주세요.",
                "Najprije upišite poruku.",
                "Najprej vnesite sporočilo.");
        put(KEY_YOU, "You", "Du", "Tú", "Vous", "Tu", "Você", "Te", "あなた", "나",
                "Vi", "Vi");
        put(KEY_SUPPORT_TEAM, "Support", "Support", "Soporte", "Support",
                "Assistenza", "Suporte", "Ügyfélszolgálat", "サポート", "고객지원",
                "Podrška", "Podpora");
        put(KEY_ATTACHMENT, "Attachment", "Anhang", "Adjunto", "Pièce jointe",
                "Allegato", "Anexo", "Melléklet", "添付ファイル", "첨부 파일",
                "Privitak", "Priloga");
        put(KEY_TICKET_CLOSED, "This request is closed.",
                "Diese Anfrage ist abgeschlossen.",
                "Esta solicitud está cerrada.",
                "Cette demande est clôturée.",
                "Questa richiesta è chiusa.",
                "Esta solicitação está fechada.",
                "Ez a kérés lezárult.",
                "このお問い合わせは終了しました。",
                "이 문의는 종료되었습니다.",
                "Ovaj upit je zatvoren.",
                "Ta zahtevek je zaprt.");
        // Only English and German are given here. put stores just those two entries, and
        // localizedString answers every other language with the English sentence through its
        // fallback.
        put(KEY_MESSAGES_UNAVAILABLE, "Messages are not available for this account.",
                "Nachrichten sind für dieses Konto nicht verfügbar.");
        put(KEY_CLOSE, "Close", "Schließen", "Cerrar", "Fermer", "Chiudi",
                "Fechar", "Bezárás", "閉じる", "닫기", "Zatvori", "Zapri");

        // Attachment picker & validation
        put(KEY_ATTACH_IMAGE, "Attach image", "Bild anhängen", "Adjuntar imagen",
                "Joindre une image", "Allega immagine", "Anexar imagem",
                "Kép csatolása", "画像を添付", "이미지 첨부", "Priloži sliku", "Pripni sliko");
        put(KEY_ATTACH_FILE, "Attach file", "Datei anhängen", "Adjuntar archivo",
                "Joindre un fichier", "Allega file", "Anexar arquivo", "Fájl csatolása",
                "ファイルを添付", "파일 첨부", "Priloži datoteku", "Pripni datoteko");
        put(KEY_ATTACH_PHOTO_LIBRARY, "Photo Library", "Fotos", "Fotos", "Photos", "Foto",
                "Fotos", "Fotók", "写真ライブラリ", "사진 보관함", "Fotografije", "Fotografije");
        put(KEY_ATTACH_BROWSE_FILES, "Browse Files…", "Dateien durchsuchen…",
                "Explorar archivos…", "Parcourir les fichiers…", "Sfoglia file…",
                "Procurar arquivos…", "Fájlok tallózása…", "ファイルを選択…",
                "파일 찾아보기…", "Pregledaj datoteke…", "Prebrskaj datoteke…");
        put(KEY_REMOVE_IMAGE, "Remove image", "Bild entfernen", "Quitar imagen",
                "Supprimer l'image", "Rimuovi immagine", "Remover imagem",
                "Kép eltávolítása", "画像を削除", "이미지 삭제", "Ukloni sliku", "Odstrani sliko");
        put(KEY_IMAGE_TOO_LARGE,
                "That image is too large. Please pick a smaller one.",
                "Dieses Bild ist zu groß. Bitte wähle ein kleineres.",
                "Esta imagen es demasiado grande. Elige una más pequeña.",
                "Cette image est trop volumineuse. Veuillez en choisir une plus petite.",
                "Questa immagine è troppo grande. Scegline una più piccola.",
                "Esta imagem é muito grande. Escolha uma menor.",
                "Ez a kép túl nagy. Kérjük, válassz kisebbet.",
                "画像のサイズが大きすぎます。別の画像を選んでください。",
                "이미지가 너무 큽니다. 더 작은 이미지를 선택해 주세요.",
                "Ova slika je prevelika. Odaberite manju.",
                "Ta slika je prevelika. Izberite manjšo.");
        put(KEY_IMAGE_FAILED,
                "Could not read that image. Please try another one.",
                "Dieses Bild konnte nicht gelesen werden. Bitte versuche ein anderes.",
                "No se pudo leer esta imagen. Prueba con otra.",
                "Impossible de lire cette image. Veuillez en essayer une autre.",
                "Impossibile leggere questa immagine. Provane un'altra.",
                "Não foi possível ler esta imagem. Tente outra.",
                "Ezt a képet nem sikerült beolvasni. Próbálj egy másikat.",
                "画像を読み込めませんでした。別の画像をお試しください。",
                "이미지를 불러올 수 없습니다. 다른 이미지를 시도해 주세요.",
                "Sliku nije bilo moguće priložiti. Pokušajte s drugom.",
                "Slike ni bilo mogoče pripeti. Poskusite z drugo.");
        // The 4.5 MB figure exists only in the text of each translation; nothing in this class
        // reads or checks a size. Changing the limit means editing all eleven strings.
        put(KEY_FILE_TOO_LARGE,
                "This file is too large to send. The maximum size is 4.5 MB.",
                "Diese Datei ist zu groß zum Senden. Die maximale Größe beträgt 4,5 MB.",
                "Este archivo es demasiado grande para enviarlo. El tamaño máximo es 4,5 MB.",
                "Ce fichier est trop volumineux pour être envoyé. La taille maximale est de 4,5 Mo.",
                "Questo file è troppo grande da inviare. La dimensione massima è 4,5 MB.",
                "Este arquivo é muito grande para enviar. O tamanho máximo é 4,5 MB.",
                "Ez a fájl túl nagy az elküldéshez. A maximális méret 4,5 MB.",
                "このファイルはサイズが大きすぎて送信できません。最大サイズは4.5 MBです。",
                "파일이 너무 커서 보낼 수 없습니다. 최대 크기는 4.5 MB입니다.",
                "Ova datoteka je prevelika. Najveća veličina je 4,5 MB.",
                "Ta datoteka je prevelika. Največja velikost je 4,5 MB.");
        put(KEY_FILE_FAILED,
                "Could not attach this file. Please try another one.",
                "Diese Datei konnte nicht angehängt werden. Bitte versuche eine andere.",
                "No se pudo adjuntar este archivo. Prueba con otro.",
                "Impossible de joindre ce fichier. Veuillez en essayer un autre.",
                "Impossibile allegare questo file. Provane un altro.",
                "Não foi possível anexar este arquivo. Tente outro.",
                "Ezt a fájlt nem sikerült csatolni. Próbálj egy másikat.",
                "このファイルを添付できませんでした。別のファイルをお試しください。",
                "파일을 첨부할 수 없습니다. 다른 파일을 시도해 주세요.",
                "Datoteku nije bilo moguće priložiti. Pokušajte s drugom.",
                "Datoteke ni bilo mogoče pripeti. Poskusite z drugo.");

        // State badges
        put(KEY_STATE_NEW, "Sent", "Gesendet", "Enviada", "Envoyée", "Inviata",
                "Enviada", "Elküldve", "送信済み", "접수됨", "Poslano", "Poslano");
        put(KEY_STATE_WAITING_FOR_AGENT, "Waiting for support",
                "Wartet auf Support", "Esperando al soporte", "En attente du support",
                "In attesa dell'assistenza", "Aguardando o suporte", "Támogatásra vár",
                "サポートの対応待ち", "고객지원 대기 중", "Čeka podršku", "Čaka na podporo");
        put(KEY_STATE_AGENT_REPLIED, "Answered", "Beantwortet", "Respondida",
                "Répondue", "Risposta ricevuta", "Respondida", "Megválaszolva",
                "回答済み", "답변 완료", "Odgovoreno", "Odgovorjeno");
        put(KEY_STATE_RESOLVED, "Resolved", "Gelöst", "Resuelta", "Résolue",
                "Risolta", "Resolvida", "Megoldva", "解決済み", "해결됨", "Riješeno", "Rešeno");
        put(KEY_STATE_REJECTED, "Closed", "Geschlossen", "Cerrada", "Fermée",
                "Chiusa", "Fechada", "Lezárva", "終了", "종료됨", "Zatvoreno", "Zaprto");
        // Shown for a null or blank state and for any state string that STATE_KEYS does not
        // contain.
        put(KEY_STATE_UNKNOWN, "In progress", "In Bearbeitung", "En curso", "En cours",
                "In corso", "Em andamento", "Folyamatban", "対応中", "처리 중",
                "U obradi", "V obdelavi");

        // Rating dialog
        put(KEY_RATING_TITLE, "How do you like %1$s?", "Wie gefällt dir %1$s?",
                "¿Qué te parece %1$s?", "Comment trouvez-vous %1$s ?",
                "Come ti sembra %1$s?", "O que você acha de %1$s?",
                "Hogy tetszik a(z) %1$s?", "%1$sはいかがですか？",
                "%1$s이(가) 마음에 드시나요?", "Kako vam se sviđa %1$s?",
                "Kako vam je všeč %1$s?");
        put(KEY_RATING_REASK_TITLE,
                "We've been working on your feedback — how are we doing now?",
                "Wir haben an deinem Feedback gearbeitet – wie gefällt es dir jetzt?",
                "Hemos trabajado en tus comentarios: ¿qué te parece ahora?",
                "Nous avons travaillé sur vos retours — qu'en pensez-vous maintenant ?",
                "Abbiamo lavorato sul tuo feedback: come ti sembra ora?",
                "Trabalhamos no seu feedback — o que acha agora?",
                "Dolgoztunk a visszajelzéseden – hogy tetszik most?",
                "いただいたご意見をもとに改善しました。今はいかがですか？",
                "보내주신 의견을 반영했습니다. 지금은 어떠신가요?",
                "Radili smo na vašim povratnim informacijama – kako vam se sada sviđa?",
                "Upoštevali smo vaše povratne informacije – kako se vam zdi zdaj?");
        put(KEY_RATING_SUBMIT, "Submit", "Absenden", "Enviar", "Envoyer", "Invia",
                "Enviar", "Elküldés", "送信", "제출", "Pošalji", "Pošlji");
        put(KEY_RATING_FEEDBACK_TITLE, "What can we do better?",
                "Was können wir besser machen?", "¿Qué podemos mejorar?",
                "Que pouvons-nous améliorer ?", "Cosa possiamo migliorare?",
                "O que podemos melhorar?", "Mit csinálhatnánk jobban?",
                "どこを改善できますか？", "무엇을 개선하면 좋을까요?",
                "Što možemo poboljšati?", "Kaj lahko izboljšamo?");
        put(KEY_RATING_FEEDBACK_HINT, "Tell us what we should improve…",
                "Sag uns, was wir verbessern sollen…", "Cuéntanos qué deberíamos mejorar…",
                "Dites-nous ce que nous devrions améliorer…", "Dicci cosa dovremmo migliorare…",
                "Conte-nos o que devemos melhorar…", "Írd meg, mit javítsunk…",
                "改善してほしい点をお聞かせください…", "개선했으면 하는 점을 알려주세요…",
                "Recite nam što bismo trebali poboljšati…", "Povejte nam, kaj naj izboljšamo…");
        put(KEY_RATING_SKIP, "Skip", "Überspringen", "Omitir", "Passer", "Salta",
                "Pular", "Kihagyás", "スキップ", "건너뛰기", "Preskoči", "Preskoči");
        put(KEY_RATING_THANKS, "Thank you for your feedback!",
                "Danke für dein Feedback!", "¡Gracias por tus comentarios!",
                "Merci pour votre retour !", "Grazie per il tuo feedback!",
                "Obrigado pelo seu feedback!", "Köszönjük a visszajelzést!",
                "ご意見ありがとうございます！", "소중한 의견 감사합니다!",
                "Hvala na povratnim informacijama!", "Hvala za povratne informacije!");

        // Beta feedback
        put(KEY_BETA_TITLE, "How's the beta going?", "Wie läuft die Beta?",
                "¿Qué tal va la beta?", "Comment se passe la bêta ?",
                "Come va la beta?", "Como está indo a beta?",
                "Hogy megy a béta?", "ベータ版はいかがですか？",
                "베타 버전은 어떠신가요?", "Kako ide beta?", "Kako gre beta?");
        // Rows with %1$s need the varargs localizedString overload to fill the placeholder. A call
        // with only the key resolves to the one-argument overload and returns the text with %1$s
        // still in it.
        put(KEY_BETA_SUBTITLE,
                "%1$s is still being built. Tell us what to change.",
                "%1$s ist noch in Arbeit. Sag uns, was wir ändern sollen.",
                "%1$s todavía está en desarrollo. Dinos qué cambiar.",
                "%1$s est encore en développement. Dites-nous ce qu'il faut changer.",
                "%1$s è ancora in sviluppo. Dicci cosa cambiare.",
                "%1$s ainda está em desenvolvimento. Diga-nos o que mudar.",
                "A(z) %1$s még fejlesztés alatt áll. Mondd el, min változtassunk.",
                "%1$sはまだ開発中です。変えてほしい点を教えてください。",
                "%1$s은(는) 아직 개발 중입니다. 무엇을 바꾸면 좋을지 알려주세요.",
                "%1$s je još u izradi. Recite nam što da promijenimo.",
                "%1$s je še v razvoju. Povejte nam, kaj naj spremenimo.");
        put(KEY_BETA_TAG_BUGS, "Bugs", "Fehler", "Errores", "Bugs", "Bug", "Bugs",
                "Hibák", "バグ", "버그", "Greške", "Napake");
        put(KEY_BETA_TAG_TOO_HARD, "Too hard", "Zu schwer", "Muy difícil",
                "Trop difficile", "Troppo difficile", "Muito difícil", "Túl nehéz",
                "難しすぎる", "너무 어려움", "Preteško", "Pretežko");
        put(KEY_BETA_TAG_TOO_EASY, "Too easy", "Zu leicht", "Muy fácil",
                "Trop facile", "Troppo facile", "Muito fácil", "Túl könnyű",
                "簡単すぎる", "너무 쉬움", "Prelagano", "Prelahko");
        put(KEY_BETA_TAG_CONFUSING, "Confusing", "Verwirrend", "Confuso",
                "Déroutant", "Confuso", "Confuso", "Zavaros", "わかりにくい",
                "헷갈림", "Zbunjujuće", "Nejasno");
        put(KEY_BETA_TAG_SLOW, "Slow", "Langsam", "Lento", "Lent", "Lento",
                "Lento", "Lassú", "動作が遅い", "느림", "Sporo", "Počasno");
        put(KEY_BETA_TAG_LOVE_IT, "Love it", "Gefällt mir", "Me encanta",
                "J'adore", "Lo adoro", "Adorei", "Imádom", "気に入った",
                "마음에 들어요", "Sviđa mi se", "Všeč mi je");
        put(KEY_BETA_HINT,
                "What should we change? What do you like?",
                "Was sollen wir ändern? Was gefällt dir?",
                "¿Qué deberíamos cambiar? ¿Qué te gusta?",
                "Que devrions-nous changer ? Qu'est-ce qui vous plaît ?",
                "Cosa dovremmo cambiare? Cosa ti piace?",
                "O que devemos mudar? Do que você gosta?",
                "Min változtassunk? Mi tetszik?",
                "変えてほしい点は？気に入っている点は？",
                "무엇을 바꾸면 좋을까요? 어떤 점이 마음에 드세요?",
                "Što bismo trebali promijeniti? Što vam se sviđa?",
                "Kaj naj spremenimo? Kaj vam je všeč?");
        put(KEY_BETA_NOT_NOW, "Not now", "Nicht jetzt", "Ahora no", "Pas maintenant",
                "Non ora", "Agora não", "Most nem", "あとで", "나중에",
                "Ne sada", "Ne zdaj");
        put(KEY_BETA_THANKS, "Thanks! We read every message.",
                "Danke! Wir lesen jede Nachricht.", "¡Gracias! Leemos todos los mensajes.",
                "Merci ! Nous lisons chaque message.", "Grazie! Leggiamo ogni messaggio.",
                "Obrigado! Lemos todas as mensagens.", "Köszönjük! Minden üzenetet elolvasunk.",
                "ありがとうございます！すべてのメッセージに目を通しています。",
                "감사합니다! 모든 메시지를 꼼꼼히 읽고 있어요.",
                "Hvala! Čitamo svaku poruku.", "Hvala! Preberemo vsako sporočilo.");

        // State keys mapping
        STATE_KEYS.put("new", KEY_STATE_NEW);
        // These lookup keys must stay lower case, because localizedState trims and lower-cases the
        // incoming state before the lookup. For example, " Waiting-For-Agent " becomes
        // waiting-for-agent and matches here.
        STATE_KEYS.put("waiting-for-agent", KEY_STATE_WAITING_FOR_AGENT);
        STATE_KEYS.put("agent-replied", KEY_STATE_AGENT_REPLIED);
        STATE_KEYS.put("resolved", KEY_STATE_RESOLVED);
        STATE_KEYS.put("rejected", KEY_STATE_REJECTED);
    }

    /**
     * Holds the cached active language code. Every value stored here comes from normalize, so once
     * set it is always one of LANGS. null means not yet computed, and the next call to
     * getCurrentLanguage then reads the JVM default locale.
     */
    private static String currentLanguage = null;

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Get a localized string for the current language.
     */
    public static String localizedString(String key) {
        // Resolution runs in three steps: the active language's text, then the English text, then
        // the key itself. For example, with language fr, KEY_SEND gives Envoyer.
        // KEY_MESSAGES_UNAVAILABLE has no fr entry and gives the English sentence. An unknown key
        // "foo" comes back as "foo", and a null key comes back as null.
        Map<String, String> entry = STRINGS.get(key);
        if (entry != null) {
            String value = entry.get(getCurrentLanguage());
            // A missing translation for the current language falls back to English, not to the
            // key.
            if (value == null) {
                value = entry.get(DEFAULT_LANGUAGE);
            }
            if (value != null) {
                return value;
            }
        }
        // Reached when the key has no row, so the caller gets the key text instead of null.
        return key;
    }

    /**
     * Get a localized, formatted string for the current language.
     */
    public static String localizedString(String key, Object... args) {
        // Uses the same fallback chain, so an unknown key becomes the format string itself.
        String format = localizedString(key);
        // If formatting throws, for example because a %1$s placeholder has no argument
        // (MissingFormatArgumentException), the method returns the unformatted text with the
        // placeholder still in it. Example: KEY_RATING_TITLE in English with args {"MyApp"} gives
        // "How do you like MyApp?".
        try {
            return String.format(format, args);
        } catch (Exception ignored) {
            return format;
        }
    }

    /**
     * Get the current language.
     */
    public static String getCurrentLanguage() {
        // The default locale is read only on the first call after class load or after
        // resetToDefault. Later changes to Locale.getDefault() are ignored until resetToDefault
        // runs. For example, a default locale ja_JP gives ja, pt_BR gives pt, and zh gives en.
        if (currentLanguage == null) {
            currentLanguage = normalize(Locale.getDefault().getLanguage());
        }
        return currentLanguage;
    }

    /**
     * Check if a language is supported.
     */
    public static boolean isLanguageSupported(String language) {
        // null is rejected here because the toLowerCase call below would otherwise throw.
        if (language == null) {
            return false;
        }
        // The check ignores case, so "DE" counts as supported. A full tag such as "de-AT" does
        // not, because only normalize cuts a code down to two letters.
        return SUPPORTED.contains(language.toLowerCase(Locale.ROOT));
    }

    /**
     * Map a ticket state to a localized label.
     */
    public static String localizedState(String state) {
        // A null, blank or unmapped state falls back to KEY_STATE_UNKNOWN, whose row exists. Every
        // state therefore resolves to a translated label, never to the raw state string.
        String key = null;
        if (state != null) {
            key = STATE_KEYS.get(state.trim().toLowerCase(Locale.ROOT));
        }
        return localizedString(key != null ? key : KEY_STATE_UNKNOWN);
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private static String normalize(String language) {
        // A null or blank argument is replaced by the JVM default locale's language. So
        // setLanguage(null) picks the system language at once and caches it, while resetToDefault
        // only clears the cache and leaves the lookup for later.
        String lang = (language == null || language.trim().isEmpty())
                ? Locale.getDefault().getLanguage() : language;
        lang = lang.trim().toLowerCase(Locale.ROOT);
        // Keeping only the first two characters turns tags such as de-AT, de_AT or pt-BR into de
        // and pt. It is a plain prefix cut, so a three-letter code such as fil becomes fi, which
        // is not in LANGS and so ends up as English.
        if (lang.length() > 2) {
            lang = lang.substring(0, 2);
        }
        // Any code still unsupported after trimming and cutting, including an empty one, becomes
        // en. This is why currentLanguage always holds a LANGS entry.
        if (isLanguageSupported(lang)) {
            return lang;
        }
        return DEFAULT_LANGUAGE;
    }

    /**
     * Builds one row: the i-th value goes to LANGS[i]. Values beyond the eleventh are dropped, and
     * a shorter list leaves the trailing languages out; localizedString covers those with English.
     * Calling put again with the same key replaces the whole earlier row, not single entries.
     */
    private static void put(String key, String... values) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < LANGS.length && i < values.length; i++) {
            map.put(LANGS[i], values[i]);
        }
        STRINGS.put(key, map);
    }

    // ── Language override ────────────────────────────────────────────────────

    public static void resetToDefault() {
        // Clears the cached language, including one chosen through setLanguage, so the next lookup
        // reads Locale.getDefault() again.
        currentLanguage = null;
    }

    /**
     * Normalizes the code and caches it at once; for example, "fr-CA" gives fr and "xx" gives en.
     * The choice holds until resetToDefault or another setLanguage call. Strings already fetched
     * keep their old language; only later lookups change.
     */
    public static void setLanguage(String language) {
        currentLanguage = normalize(language);
    }
}
