package model;

/**
 * Commands queued for CommunicationTask, which switches on them.
 */
public enum UsbCommand {
    WM_USB_NULL,
    WM_USB_OPEN,
    WM_USB_CLOSE,
    WM_USB_SCARICA_MAPPE,
    WM_USB_SETORIGINALE,
    WM_USB_RESORIGINALE,
    WM_USB_RICHIEDI_VIVO,
    // No case handles GETRITARDO and GETLINK: these two end a pass without work.
    WM_USB_GETRITARDO,
    WM_USB_RICHIEDI_RITARDO,
    WM_USB_GETLINK,
    WM_USB_RICHIEDI_LINK,
    WM_USB_LEGGEVIVO,
    WM_USB_LEGGEINDM,
    WM_USB_SETMAPPA1,
    WM_INCREMENTA_MAPPA,
    WM_DECREMENTA_MAPPA,
    WM_SETPED_MIN,
    WM_SETPED_MAX,
    WM_USB_ABILITA_APP,
    WM_USB_SALVA_PEDALE,
    WM_USB_DISATTIVA_ANTIFURTO,
    WM_USB_SET_SCARICO
}
